<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the grid ExportCommand builds (rows/row/column_) into XSL-FO for FOP: a title, the date and one table,
     with row 0 as the repeated header row. Empty cells arrive as the text "&#160;" and are shown blank. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="/rows">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-width="297mm" page-height="210mm" margin="10mm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="8pt">
          <fo:block font-size="12pt" font-weight="bold"><xsl:value-of select="@tableName"/></fo:block>
          <fo:block space-after="4mm"><xsl:value-of select="@as-of"/></fo:block>
          <xsl:choose>
            <xsl:when test="row and @columnSize &gt; 0">
              <fo:table table-layout="fixed" width="100%" border-collapse="collapse">
                <xsl:call-template name="columns">
                  <xsl:with-param name="count" select="@columnSize"/>
                </xsl:call-template>
                <xsl:if test="row[@rowNo = '0']">
                  <fo:table-header font-weight="bold">
                    <xsl:apply-templates select="row[@rowNo = '0']"/>
                  </fo:table-header>
                </xsl:if>
                <fo:table-body>
                  <xsl:apply-templates select="row[@rowNo != '0']"/>
                  <xsl:if test="not(row[@rowNo != '0'])">
                    <fo:table-row>
                      <fo:table-cell number-columns-spanned="{@columnSize}"><fo:block/></fo:table-cell>
                    </fo:table-row>
                  </xsl:if>
                </fo:table-body>
              </fo:table>
            </xsl:when>
            <xsl:otherwise>
              <fo:block/>
            </xsl:otherwise>
          </xsl:choose>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <xsl:template name="columns">
    <xsl:param name="count"/>
    <xsl:if test="$count &gt; 0">
      <fo:table-column column-width="proportional-column-width(1)"/>
      <xsl:call-template name="columns">
        <xsl:with-param name="count" select="$count - 1"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <xsl:template match="row">
    <fo:table-row background-color="{@evenRowColor | @oddRowColor}">
      <xsl:apply-templates select="column_"/>
    </fo:table-row>
  </xsl:template>

  <xsl:template match="column_">
    <fo:table-cell border="0.5pt solid #808080" padding="1mm">
      <fo:block wrap-option="wrap">
        <xsl:choose>
          <xsl:when test=". = '&amp;#160;'">&#160;</xsl:when>
          <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
        </xsl:choose>
      </fo:block>
    </fo:table-cell>
  </xsl:template>
</xsl:stylesheet>
