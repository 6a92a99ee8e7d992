<?xml version="1.0" encoding="UTF-8"?>
<!--
  Renders any article as an HTML page (English): its title, a link bar to the areas, each
  kt:record as a name/value table, each kt:recordset as a table with its paging, and its dx:body
  with the dx: attributes resolved.

  The page's data collection is the parameter ktDataCollection; the data of an item is read
  through the Java extension function getNode, request parameters through getRequestParameter.
  Titles and labels come from the Resource-EN.xml beside the article; an id it lacks shows as
  itself.

  Inputs per row of a recordset (in a form): <dx:rows of="recordset id"> ... </dx:rows> renders its
  content once per record of that recordset (of a record id: once, for that record), as a table row
  with a cell per child element. In the content's attributes and text, {Item} is that record's item
  (names in any case) and {{ }} are literal braces; e.g. <input type="radio" name="Issue_{IssueId}" value="Leave"/>,
  <input type="hidden" name="DesiredEndDateForMilestone_{MilestoneId}" value="{CompletionDateDesiredTimestamp}"/>.
  A select there takes its options from another recordset (dx:options) as anywhere, without the
  records whose item has a value (dx:options-except="<Item>=<value>", e.g. "Direct=-1"); its
  dx:option-value / dx:option-text name an item of the option record or, with braces, combine
  items ("{MilestoneId}:{{MilestoneId}}": the row's, then the option's), and its value attribute
  names the option to select. except="<Item>=<request parameter>" leaves out the records whose item
  equals that parameter; with except-when="<request parameter>=<value>", only while it has that value.

  An element with dx:if="<record id>/<item name>" is shown only when that value is true or 1, with
  dx:if="<record id>/<item name>=<value> ..." only when it is one of those values; one with
  dx:if-records="<recordset id>" only when that recordset has records. In dx:rows, dx:if and dx:fill
  may name the row's item ({Item}): a value without "/" stands for itself, e.g. a checkbox ticked per
  row with dx:fill="{TransitionValid}", shown with dx:if="{TransitionValid}=true false".

  An input's dx:param gives the request parameter's value, a select's selects it; while the request
  lacks it, dx:saved="true" takes the user's saved property of that name (a filter in force, as the
  generators read it), then dx:fill or the value attribute; e.g. a page its handler re-serves keeps
  what was typed: <input type="text" name="Name" dx:param="Name" dx:fill="<record id>/Name"/>,
  <select name="ktFilterState" dx:param="ktFilterState" dx:saved="true" dx:options="...">. A saved date (stored
  as yyyy-MM-dd) is shown in the pattern that dx:date-format="<record id>/<item name>" names, e.g.
  dx:date-format="com.valdalor.appserver.xmlgen.Application/LongDateFormat" (the date boxes' format). The
  export links of the page's recordsets carry these filters, so that an export lists what the page shows.

  An input with dx:fill and its own value attribute keeps that value where the filled value is empty.
  With dx:fill-as="<a> <b>" it is filled with <a> where the value is set (not empty, false or 0), else
  with <b> (a checkbox is then ticked by true or 1); e.g. dx:fill-as="1 0" for a hidden original of a
  select filled from a true/false item, dx:fill-as="true false" for an item present only when set.

  An input with dx:per-day="<request parameter>" is repeated for each day that parameter lists, its
  name followed by the day. A kt:recordset with dx:sort="<item name>=<sort value> ..." gets column
  headers that sort it (ktSort<id>).
-->
<xsl:stylesheet version="2.0"
                xmlns="http://www.w3.org/1999/xhtml"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema"
                xmlns:dx="http://www.valdalor.com/2000/Document"
                xmlns:kt="http://www.valdalor.com/2000/Ketura"
                xmlns:ktdc="java:com.valdalor.xml.KtDataCollection"
                xmlns:asdc="java:com.valdalor.appserver.xml.AppServerKtDataCollection"
                xmlns:f="urn:x-ketura:stylesheet-functions"
                exclude-result-prefixes="xs dx kt ktdc asdc f">

  <xsl:output method="xhtml" encoding="UTF-8" omit-xml-declaration="yes"
              doctype-public="-//W3C//DTD XHTML 1.0 Transitional//EN"
              doctype-system="http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd"/>

  <xsl:param name="ktDataCollection" required="yes"/>

  <xsl:variable name="xhtml" select="'http://www.w3.org/1999/xhtml'"/>

  <!-- The page's data: each declared item as its generator filled it, or as declared if it has no data. -->
  <xsl:variable name="data" as="element()*">
    <xsl:for-each select="/dx:article/kt:data/*">
      <xsl:sequence select="(ktdc:getNode($ktDataCollection, string(@id))/*, .)[1]"/>
    </xsl:for-each>
  </xsl:variable>

  <xsl:variable name="resourceURI" select="resolve-uri('Resource-EN.xml', base-uri(/))"/>
  <xsl:variable name="resources" select="if (doc-available($resourceURI)) then doc($resourceURI) else ()"/>

  <xsl:variable name="framework" select="$data[@id = 'com.valdalor.appserver.xmlgen.Framework']"/>
  <xsl:variable name="contextPath" select="string($framework/kt:item[@name = 'ContextPath'])"/>
  <xsl:variable name="pagePath" select="concat($contextPath, $framework/kt:item[@name = 'LocalPagePath'])"/>
  <xsl:variable name="queryString" select="string($framework/kt:item[@name = 'QueryString'])"/>
  <xsl:variable name="body" select="/dx:article/dx:body"/>

  <!-- The areas of the link bar: path under the context, text. -->
  <xsl:variable name="areas" as="element()*">
    <a href="/User/HomePageF.xml">Home</a>
    <a href="/Projects/ProjectsF.xml">Projects</a>
    <a href="/Search/SearchFR.xml">Search</a>
    <a href="/Contacts/ContactsF.xml">Contacts</a>
    <a href="/Users/UsersF.xml">Users</a>
    <a href="/Groups/GroupsF.xml">Groups</a>
    <a href="/Admin/SystemAdminF.xml">Administration</a>
  </xsl:variable>

  <!-- A string of the folder's Resource-EN.xml, or the id itself. -->
  <xsl:function name="f:string" as="xs:string">
    <xsl:param name="id" as="xs:string"/>
    <xsl:sequence select="string(($resources/dx:resources/dx:string[@id = $id], $id)[1])"/>
  </xsl:function>

  <!-- The value of "<record id>/<item name>" in the page's data; of "<recordset id>/<item name>", that
       item of each of its records, joined by commas; a value without "/" (a row's item) itself. -->
  <xsl:function name="f:fill" as="xs:string">
    <xsl:param name="ref" as="xs:string"/>
    <xsl:variable name="recordId" select="replace($ref, '/[^/]*$', '')"/>
    <xsl:variable name="itemName" select="replace($ref, '^.*/', '')"/>
    <xsl:variable name="item" select="$data[@id = $recordId][1]"/>
    <xsl:sequence select="if (not(contains($ref, '/'))) then $ref
                          else string-join(($item, $item[self::kt:recordset]/kt:record)/kt:item[upper-case(@name) = upper-case($itemName)][1], ',')"/>
  </xsl:function>

  <!-- The text with each {Item} replaced by that item of the record, {{ and }} by a brace. -->
  <xsl:function name="f:expand" as="xs:string">
    <xsl:param name="text" as="xs:string"/>
    <xsl:param name="record" as="element()"/>
    <xsl:value-of>
      <xsl:analyze-string select="$text" regex="\{{\{{|\}}\}}|\{{([A-Za-z0-9_]+)\}}">
        <xsl:matching-substring>
          <xsl:value-of select="if (regex-group(1) = '') then substring(., 1, 1)
                                else $record/kt:item[upper-case(@name) = upper-case(regex-group(1))][1]"/>
        </xsl:matching-substring>
        <xsl:non-matching-substring><xsl:value-of select="."/></xsl:non-matching-substring>
      </xsl:analyze-string>
    </xsl:value-of>
  </xsl:function>

  <!-- Whether dx:rows $rows leaves out $record (its except and except-when). -->
  <xsl:function name="f:excepted" as="xs:boolean">
    <xsl:param name="record" as="element()"/>
    <xsl:param name="rows" as="element()"/>
    <xsl:sequence select="exists($rows/@except)
        and (every $when in $rows/@except-when satisfies f:param(substring-before($when, '=')) = substring-after($when, '='))
        and string($record/kt:item[upper-case(@name) = upper-case(substring-before($rows/@except, '='))][1])
            = f:param(substring-after($rows/@except, '='))"/>
  </xsl:function>

  <!-- The value the dx:param of an input or select names: the request parameter's, else with dx:saved="true"
       the user's saved property of that name (with dx:date-format="<record id>/<item name>", a saved date in that
       item's date format); empty when neither is there. -->
  <xsl:function name="f:param-value" as="xs:string?">
    <xsl:param name="element" as="element()"/>
    <xsl:variable name="requested" select="asdc:getRequestParameter($ktDataCollection, string($element/@dx:param))"/>
    <xsl:sequence select="if (exists($requested)) then string($requested)
                          else if ($element/@dx:saved = 'true') then
                            ((if ($element/@dx:date-format) then asdc:getUserPropertyAsLocalizedDateString($ktDataCollection,
                                 string($element/@dx:param), f:fill($element/@dx:date-format)) else ()),
                             asdc:getUserProperty($ktDataCollection, string($element/@dx:param)))[1] else ()"/>
  </xsl:function>

  <!-- The saved values the page's data was read with beyond its request, as "&name=value" for each request parameter it
       lacks: each filter of the page (an input or select with dx:saved="true") with its saved value, else its own value or
       first option (no filter); the recordset's sort (ktSort<id>) and its for parameter with their saved values. An export
       (ExportDataFR reads saved values at its own address) then lists what the page shows. -->
  <xsl:function name="f:in-force" as="xs:string">
    <xsl:param name="recordset" as="element()"/>
    <xsl:variable name="filters" select="$body//*[@dx:saved = 'true'][@name]"/>
    <xsl:value-of separator="">
      <xsl:for-each select="distinct-values(($filters/@name, concat('ktSort', $recordset/@id), $recordset/@for))
                            [empty(asdc:getRequestParameter($ktDataCollection, .))]">
        <xsl:variable name="control" select="$filters[@name = current()][1]"/>
        <xsl:variable name="value" select="(asdc:getUserProperty($ktDataCollection, .), $control/@value,
                                            $control/*[local-name() = 'option'][1]/string((@value, .)[1]), $control/'')[1]"/>
        <xsl:sequence select="if (exists($value)) then concat('&amp;', encode-for-uri(.), '=', encode-for-uri($value)) else ()"/>
      </xsl:for-each>
    </xsl:value-of>
  </xsl:function>

  <!-- A request parameter, or the empty string. -->
  <xsl:function name="f:param" as="xs:string">
    <xsl:param name="name" as="xs:string"/>
    <xsl:sequence select="string(asdc:getRequestParameter($ktDataCollection, $name))"/>
  </xsl:function>

  <!-- The readable part of a data item id: the class name without its package. -->
  <xsl:function name="f:caption" as="xs:string">
    <xsl:param name="id" as="xs:string"/>
    <xsl:sequence select="f:string(tokenize($id, '\.')[last()])"/>
  </xsl:function>

  <xsl:template match="/dx:article">
    <html>
      <head>
        <title><xsl:value-of select="f:string(string(@dx:title))"/></title>
        <style type="text/css">
          body { font-family: Arial, Helvetica, sans-serif; font-size: 90%; }
          table { border-collapse: collapse; margin: 0.5em 0; }
          th, td { border: 1px solid #bbb; padding: 2px 6px; text-align: left; vertical-align: top; }
          caption { font-weight: bold; text-align: left; }
          .record td { white-space: pre-wrap; }
          .links a { margin-right: 1em; }
          form { margin: 0.5em 0; }
          label { display: block; margin-top: 0.4em; }
        </style>
      </head>
      <body>
        <div class="links">
          <xsl:for-each select="$areas">
            <a href="{concat($contextPath, @href)}"><xsl:value-of select="."/></a>
          </xsl:for-each>
        </div>
        <h1><xsl:value-of select="f:string(string(@dx:title))"/></h1>
        <xsl:apply-templates select="$data" mode="data"/>
        <xsl:apply-templates select="dx:body"/>
      </body>
    </html>
  </xsl:template>

  <!-- A record: a table of its items by name. -->
  <xsl:template match="kt:record" mode="data">
    <table class="record">
      <caption><xsl:value-of select="f:caption(@id)"/></caption>
      <xsl:for-each select="kt:item">
        <tr>
          <th><xsl:value-of select="f:string(@name)"/></th>
          <td><xsl:apply-templates select="node()" mode="value"/></td>
        </tr>
      </xsl:for-each>
      <xsl:if test="empty(kt:item) and normalize-space(text()) != ''">
        <tr><td><xsl:value-of select="normalize-space(text())"/></td></tr>
      </xsl:if>
    </table>
  </xsl:template>

  <!-- A recordset: a row per record, a column per item name; the first cell links if dx:link is given. Below it, links
       that export it (ExportDataFR: mode XML or CSV, its id and for, the page's own query string, then what else
       the page's data was read with, f:in-force). -->
  <xsl:template match="kt:recordset" mode="data">
    <xsl:variable name="recordset" select="."/>
    <xsl:variable name="names" select="distinct-values(kt:record/kt:item/@name)"/>
    <table class="recordset">
      <caption><xsl:value-of select="f:caption(@id)"/></caption>
      <tr>
        <xsl:for-each select="$names">
          <th><xsl:apply-templates select="$recordset/@dx:sort" mode="sort"><xsl:with-param name="name" select="."/></xsl:apply-templates>
            <xsl:if test="empty($recordset/@dx:sort)"><xsl:value-of select="f:string(.)"/></xsl:if></th>
        </xsl:for-each>
      </tr>
      <xsl:for-each select="kt:record">
        <xsl:variable name="record" select="."/>
        <tr>
          <xsl:for-each select="$names">
            <xsl:variable name="item" select="($record/kt:item[@name = current()])[1]"/>
            <td>
              <xsl:choose>
                <xsl:when test="position() = 1 and $recordset/@dx:link">
                  <a href="{$recordset/@dx:link}?{$recordset/@dx:link-item}={encode-for-uri(string($record/kt:item[upper-case(@name) = upper-case($recordset/@dx:link-item)][1]))}">
                    <xsl:apply-templates select="$item/node()" mode="value"/>
                  </a>
                </xsl:when>
                <xsl:otherwise>
                  <xsl:apply-templates select="$item/node()" mode="value"/>
                </xsl:otherwise>
              </xsl:choose>
            </td>
          </xsl:for-each>
        </tr>
      </xsl:for-each>
      <xsl:if test="empty(kt:record) and normalize-space(text()) != ''">
        <tr><td><xsl:value-of select="normalize-space(text())"/></td></tr>
      </xsl:if>
    </table>
    <xsl:apply-templates select="kt:meta[@pageCount]" mode="paging"/>
    <xsl:variable name="export" select="concat('&amp;id=', encode-for-uri(@id), if (@for) then concat('&amp;for=', encode-for-uri(@for)) else '',
                                               if ($queryString != '') then concat('&amp;', $queryString) else '', f:in-force(.))"/>
    <div class="links">
      <a href="{$contextPath}/Admin/ExportDataFR.srv?mode=XML{$export}">View as XML</a>
      <a href="{$contextPath}/Admin/ExportDataFR.srv?mode=CSV{$export}">View as CSV</a>
    </div>
  </xsl:template>

  <!-- A column header of a recordset declared with dx:sort="<item name>=<sort value> ...": a link that sorts by
       that value (ktSort<id>=<value>, then -<value> to reverse), as the generator's getSortValue reads it. The
       link keeps the request's other parameters, those QueryStringKtSortFiltered names, each with its value
       read from the request and encoded. -->
  <xsl:template match="@dx:sort" mode="sort">
    <xsl:param name="name"/>
    <xsl:variable name="value" select="substring-after(tokenize(., '\s+')[upper-case(substring-before(., '=')) = upper-case($name)][1], '=')"/>
    <xsl:variable name="key" select="concat('ktSort', ../@id)"/>
    <xsl:variable name="names" select="distinct-values(for $pair in tokenize(string($framework/kt:item[@name = 'QueryStringKtSortFiltered']), '&amp;')
                                                       return substring-before($pair, '='))[exists(asdc:getRequestParameter($ktDataCollection, .))]"/>
    <xsl:variable name="others" select="string-join(for $parameter in $names return concat(encode-for-uri($parameter), '=', encode-for-uri(f:param($parameter))), '&amp;')"/>
    <xsl:choose>
      <xsl:when test="$value != ''">
        <a href="{$pagePath}?{$others}{if ($others != '') then '&amp;' else ''}{$key}={if (f:param($key) = $value) then '-' else ''}{$value}">
          <xsl:value-of select="f:string($name)"/>
        </a>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="f:string($name)"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- The paging of a recordset: buttons that RecordsetPager reads (ktFirst<id>, ktPrev<id>, ...). -->
  <xsl:template match="kt:meta" mode="paging">
    <xsl:variable name="id" select="../@id"/>
    <form method="post" action="{$pagePath}{if ($queryString != '') then concat('?', $queryString) else ''}">
      <input type="hidden" name="ReferrerURI" value="{$pagePath}"/>
      <input type="hidden" name="ktPage{$id}" value="{@page}"/>
      <xsl:value-of select="concat('Page ', @page, ' of ', @pageCount, ' (', @recordCount, ' records) ')"/>
      <xsl:if test="@firstPage != 'true'">
        <input type="submit" name="ktFirst{$id}" value="First"/>
        <input type="submit" name="ktPrev{$id}" value="Previous"/>
      </xsl:if>
      <xsl:if test="@lastPage != 'true'">
        <input type="submit" name="ktNext{$id}" value="Next"/>
        <input type="submit" name="ktLast{$id}" value="Last"/>
      </xsl:if>
      <xsl:if test="xs:integer(@pageCount) gt 1">
        <input type="submit" name="ktAll{$id}" value="All"/>
      </xsl:if>
    </form>
  </xsl:template>

  <!-- An item's value: its text, and any XHTML it holds. -->
  <xsl:template match="*[namespace-uri() = $xhtml]" mode="value">
    <xsl:copy-of select="." copy-namespaces="no"/>
  </xsl:template>

  <xsl:template match="*" mode="value">
    <xsl:value-of select="."/>
  </xsl:template>

  <!-- The body: XHTML copied, dx: resolved. -->
  <xsl:template match="dx:body">
    <div class="body">
      <xsl:apply-templates/>
    </div>
  </xsl:template>

  <!-- dx:rows: its content per record of the recordset @of (or once for the record @of), {Item} expanded from the record, then resolved as the body is. -->
  <xsl:template match="dx:rows">
    <xsl:variable name="content" select="*"/>
    <table class="rows">
      <xsl:for-each select="$data[@id = current()/@of]/(self::kt:record, kt:record)[not(f:excepted(., current()))]">
        <xsl:variable name="record" select="."/>
        <tr>
          <xsl:for-each select="$content">
            <xsl:variable name="expanded">
              <xsl:apply-templates select="." mode="expand">
                <xsl:with-param name="record" select="$record" tunnel="yes"/>
              </xsl:apply-templates>
            </xsl:variable>
            <td><xsl:apply-templates select="$expanded/*"/></td>
          </xsl:for-each>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <xsl:template match="*" mode="expand">
    <xsl:param name="record" tunnel="yes"/>
    <xsl:copy copy-namespaces="no">
      <xsl:for-each select="@*">
        <xsl:attribute name="{name()}" namespace="{namespace-uri()}" select="f:expand(., $record)"/>
      </xsl:for-each>
      <xsl:apply-templates mode="expand"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="text()" mode="expand">
    <xsl:param name="record" tunnel="yes"/>
    <xsl:value-of select="f:expand(., $record)"/>
  </xsl:template>

  <!-- An element with dx:if="<record id>/<item name>" is left out unless that value is true (true or 1), or with
       "=<value> ..." one of those values. -->
  <xsl:template match="*[@dx:if][not(f:fill(replace(@dx:if, '=.*', '')) = (if (contains(@dx:if, '=')) then tokenize(substring-after(@dx:if, '='), ' ') else ('true', '1')))]" priority="10"/>
  <xsl:template match="*[@dx:if-records][empty($data[@id = current()/@dx:if-records]/kt:record)]" priority="10"/>

  <xsl:template match="dx:label[@ref]">
    <label><xsl:value-of select="f:string(@ref)"/></label>
  </xsl:template>

  <xsl:template match="*">
    <xsl:copy copy-namespaces="no">
      <xsl:copy-of select="@*[namespace-uri() != 'http://www.valdalor.com/2000/Document']"/>
      <xsl:apply-templates select="@dx:*"/>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="@dx:*"/>

  <!-- Button text. -->
  <xsl:template match="*[local-name() = 'input']/@dx:label">
    <xsl:attribute name="value" select="f:string(.)"/>
  </xsl:template>

  <xsl:template match="@dx:label">
    <xsl:value-of select="f:string(.)"/>
  </xsl:template>

  <!-- A hidden input for a request parameter the request does not have is left out: handlers test
       whether a parameter exists (ValueVerifier.doesParameterExist), so an empty one would be read.
       An input with its own value attribute keeps that value instead. -->
  <xsl:template match="*[local-name() = 'input'][@type = 'hidden'][@dx:param][empty(@value)]
                       [empty(asdc:getRequestParameter($ktDataCollection, string(@dx:param)))]"/>

  <xsl:template match="*[local-name() = 'input']/@dx:param">
    <xsl:variable name="value" select="f:param-value(..)"/>
    <xsl:attribute name="value" select="if (exists($value)) then $value else if (../@dx:fill) then f:fill(../@dx:fill) else string(../@value)"/>
  </xsl:template>

  <!-- An input with dx:per-day: one copy per day listed (space-separated) in the request parameter
       it names, after that day, named its name followed by the day (handlers read one parameter
       per selected day, e.g. npProjectPlanAllocationTimeFor_5_11). -->
  <xsl:template match="*[local-name() = 'input'][@dx:per-day]">
    <xsl:variable name="input" select="."/>
    <xsl:for-each select="tokenize(f:param(@dx:per-day), '\s+')[. != '']">
      <label><xsl:value-of select="."/></label>
      <input>
        <xsl:copy-of select="$input/@*[namespace-uri() != 'http://www.valdalor.com/2000/Document']"/>
        <xsl:attribute name="name" select="concat($input/@name, .)"/>
      </input>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="*[local-name() = 'input'][empty(@dx:param)]/@dx:fill">
    <xsl:variable name="filled" select="f:fill(.)"/>
    <xsl:variable name="value" select="if (empty(../@dx:fill-as)) then $filled
                                       else string(tokenize(../@dx:fill-as, '\s+')[if ($filled = ('', 'false', '0')) then 2 else 1])"/>
    <xsl:choose>
      <xsl:when test="../@type = ('checkbox', 'radio')">
        <xsl:if test="$value = ('1', 'true')">
          <xsl:attribute name="checked" select="'checked'"/>
        </xsl:if>
      </xsl:when>
      <xsl:otherwise>
        <xsl:attribute name="value" select="if ($value = '' and exists(../@value)) then string(../@value) else $value"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="*[local-name() = 'textarea']/@dx:fill">
    <xsl:value-of select="f:fill(.)"/>
  </xsl:template>

  <!-- A select: its own options, then one per record of the dx:options recordset (without those dx:options-except
       leaves out); the dx:param value (see f:param-value), else the dx:fill value is selected (a true/false value
       selects the select's own option 1/0). -->
  <xsl:template match="*[local-name() = 'select']">
    <xsl:variable name="requested" select="if (@dx:param) then f:param-value(.) else ()"/>
    <xsl:variable name="selected" select="if (exists($requested)) then $requested else if (@dx:fill) then f:fill(@dx:fill) else if (@value) then string(@value) else ()"/>
    <xsl:variable name="valueName" select="if (contains(@dx:option-value, '{')) then string(@dx:option-value) else concat('{', @dx:option-value, '}')"/>
    <xsl:variable name="textName" select="if (contains(@dx:option-text, '{')) then string(@dx:option-text) else concat('{', @dx:option-text, '}')"/>
    <xsl:copy copy-namespaces="no">
      <xsl:copy-of select="@*[namespace-uri() != 'http://www.valdalor.com/2000/Document'][name() != 'value']"/>
      <xsl:for-each select="*[local-name() = 'option']">
        <xsl:copy copy-namespaces="no">
          <xsl:copy-of select="@*"/>
          <xsl:if test="exists($selected) and string((@value, .)[1]) = ($selected, if ($selected = 'true') then '1' else if ($selected = 'false') then '0' else ())">
            <xsl:attribute name="selected" select="'selected'"/>
          </xsl:if>
          <xsl:apply-templates select="node()"/>
        </xsl:copy>
      </xsl:for-each>
      <xsl:for-each select="$data[@id = current()/@dx:options]/kt:record[not(exists(current()/@dx:options-except)
          and string(kt:item[upper-case(@name) = upper-case(substring-before(current()/@dx:options-except, '='))][1]) = substring-after(current()/@dx:options-except, '='))]">
        <xsl:variable name="value" select="f:expand($valueName, .)"/>
        <option value="{$value}">
          <xsl:if test="$value = $selected">
            <xsl:attribute name="selected" select="'selected'"/>
          </xsl:if>
          <xsl:value-of select="f:expand($textName, .)"/>
        </option>
      </xsl:for-each>
    </xsl:copy>
  </xsl:template>

</xsl:stylesheet>
