<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns one kt:recordset into an Atom feed. The feed's own fields come from the recordset's
     kt:meta attributes (Title, Id, Updated, AuthorName, LinkSelfURL, LinkAlternateURL...), each
     entry from the items of one kt:record (Title, Id, Updated, LinkAlternate, Content, FirstName,
     LastName, Email). Used by FeedFR. -->
<xsl:stylesheet version="2.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:kt="http://www.valdalor.com/2000/Ketura"
                xmlns="http://www.w3.org/2005/Atom"
                exclude-result-prefixes="kt">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/">
    <xsl:apply-templates select="kt:recordset[1]"/>
  </xsl:template>

  <xsl:template match="kt:recordset">
    <feed>
      <title><xsl:value-of select="(kt:meta/@Title)[1]"/></title>
      <id><xsl:value-of select="(kt:meta/@Id)[1]"/></id>
      <updated><xsl:value-of select="(kt:meta/@Updated)[1]"/></updated>
      <author><name><xsl:value-of select="(kt:meta/@AuthorName)[1]"/></name></author>
      <xsl:if test="kt:meta/@LinkSelfURL">
        <link rel="self" href="{(kt:meta/@LinkSelfURL)[1]}" title="{(kt:meta/@LinkSelfTitle)[1]}"/>
      </xsl:if>
      <xsl:if test="kt:meta/@LinkAlternateURL">
        <link rel="alternate" href="{(kt:meta/@LinkAlternateURL)[1]}" title="{(kt:meta/@LinkAlternateTitle)[1]}"/>
      </xsl:if>
      <xsl:apply-templates select="kt:record"/>
    </feed>
  </xsl:template>

  <xsl:template match="kt:record">
    <entry>
      <title><xsl:value-of select="kt:item[@name='Title']"/></title>
      <id><xsl:value-of select="kt:item[@name='Id']"/></id>
      <updated><xsl:value-of select="kt:item[@name='Updated']"/></updated>
      <author>
        <name><xsl:value-of select="normalize-space(concat(kt:item[@name='FirstName'], ' ', kt:item[@name='LastName']))"/></name>
        <xsl:if test="string(kt:item[@name='Email'])">
          <email><xsl:value-of select="kt:item[@name='Email']"/></email>
        </xsl:if>
      </author>
      <xsl:if test="string(kt:item[@name='LinkAlternate'])">
        <link rel="alternate" href="{kt:item[@name='LinkAlternate']}"/>
      </xsl:if>
      <xsl:if test="string(kt:item[@name='Content'])">
        <content type="html"><xsl:value-of select="kt:item[@name='Content']"/></content>
      </xsl:if>
    </entry>
  </xsl:template>
</xsl:stylesheet>
