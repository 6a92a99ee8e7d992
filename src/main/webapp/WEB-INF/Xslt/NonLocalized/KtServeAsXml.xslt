<?xml version="1.0" encoding="UTF-8"?>
<!--
  Serves an article as XML: the article as written, with each kt:record and kt:recordset of its
  kt:data replaced by the data its generator made (what debug=true shows).  The page's data
  collection is the parameter ktDataCollection; its items are read through the Java extension
  function getNode.  An item that has no data is copied as declared.  The error page's record
  (com.valdalor.appserver.xmlgen.Error) is served again under the error: Error-11040 for code -11040.
-->
<xsl:stylesheet version="2.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:dx="http://www.valdalor.com/2000/Document"
                xmlns:kt="http://www.valdalor.com/2000/Ketura"
                xmlns:ktdc="java:com.valdalor.xml.KtDataCollection"
                exclude-result-prefixes="ktdc">

  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:param name="ktDataCollection" required="yes"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="kt:data/kt:record|kt:data/kt:recordset">
    <xsl:variable name="item" select="ktdc:getNode($ktDataCollection, string(@id))"/>
    <xsl:choose>
      <xsl:when test="exists($item)">
        <xsl:copy-of select="$item/*"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:copy-of select="."/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- The error page's record is served under its generator's name and again under the error's
       code: Error-11040 for code -11040 (the first-commit web tests read both). -->
  <xsl:template match="kt:data/kt:record[@id = 'com.valdalor.appserver.xmlgen.Error']" priority="2">
    <xsl:for-each select="ktdc:getNode($ktDataCollection, string(@id))/*">
      <xsl:copy-of select="."/>
      <xsl:copy>
        <xsl:copy-of select="@*"/>
        <xsl:attribute name="id" select="concat('Error', kt:item[@name = 'ErrorCode'])"/>
        <xsl:copy-of select="node()"/>
      </xsl:copy>
    </xsl:for-each>
  </xsl:template>

</xsl:stylesheet>
