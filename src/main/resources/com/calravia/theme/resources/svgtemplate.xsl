<?xml version="1.0" encoding="UTF-8"?>
<!-- Prepares an SVG page template for a medium: the plain form copies it unchanged. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <!-- screen, screen/thumbnail, screen/editor or print -->
  <xsl:param name="media"/>
  <!-- odd or even, when the page index is known -->
  <xsl:param name="oddOrEven"/>
  <!-- the page's name -->
  <xsl:param name="name"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
