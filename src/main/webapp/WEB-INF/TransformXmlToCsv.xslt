<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns one data item (a kt:recordset or kt:record as the generators write it) into CSV:
     a header line of the item names, then one line per kt:record. Used by ExportDataFR. -->
<xsl:stylesheet version="2.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:kt="http://www.valdalor.com/2000/Ketura">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:apply-templates select="(kt:recordset | kt:record)[1]"/>
  </xsl:template>

  <xsl:template match="kt:recordset | kt:record">
    <xsl:variable name="rows" select="if (self::kt:recordset) then kt:record else ."/>
    <xsl:variable name="names" select="if (kt:schema/kt:item) then kt:schema/kt:item/@name
                                       else distinct-values($rows/kt:item/@name)"/>
    <xsl:value-of select="for $n in $names return kt:quote(string($n))" separator=","/>
    <xsl:text>&#13;&#10;</xsl:text>
    <xsl:for-each select="$rows">
      <xsl:variable name="row" select="."/>
      <xsl:value-of select="for $n in $names return kt:quote(kt:value($row, string($n)))" separator=","/>
      <xsl:text>&#13;&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>

  <!-- A column's value: its item, or for a date column (written as <name>DatePart, <name>TimePart, ...) the date
       and time as the pages show them, "{<name>DatePart} {<name>TimePart}", or the date alone for a date only. -->
  <xsl:function name="kt:value" as="xs:string" xmlns:xs="http://www.w3.org/2001/XMLSchema">
    <xsl:param name="row" as="element()"/>
    <xsl:param name="name" as="xs:string"/>
    <xsl:variable name="item" select="($row/kt:item[upper-case(@name) = upper-case($name)])[1]"/>
    <xsl:sequence select="if ($item) then string($item)
                          else string-join($row/kt:item[upper-case(@name) = (upper-case(concat($name, 'DatePart')), upper-case(concat($name, 'TimePart')))][. != ''], ' ')"/>
  </xsl:function>

  <xsl:function name="kt:quote" as="xs:string" xmlns:xs="http://www.w3.org/2001/XMLSchema">
    <xsl:param name="value" as="xs:string"/>
    <xsl:sequence select="concat('&quot;', replace($value, '&quot;', '&quot;&quot;'), '&quot;')"/>
  </xsl:function>
</xsl:stylesheet>
