<?xml version="1.0" encoding="UTF-8"?>
<!--
    Applies the proposals of propose-modifications to daltalia-components.xml. Its input is
    <all>: the components file, then <components-to-obsoletize> and <components-to-increment>, each
    holding <component name="..." to="..."/>.
    - obsoletize: the branch named "to" of the component gets obsolete="true";
    - increment: the master branch takes the name "to" and merges from its old name, which follows
      as a maintenance branch.
    The XML declaration stays on a line of its own: the task drops the first line of the file.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8"/>

    <xsl:template match="/all">
        <xsl:text>&#10;</xsl:text>
        <xsl:apply-templates select="components"/>
        <xsl:text>&#10;</xsl:text>
    </xsl:template>

    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="branch">
        <xsl:variable name="component" select="ancestor::component/@name"/>
        <xsl:variable name="increment" select="/all/components-to-increment/component[@name = $component]"/>
        <xsl:choose>
            <xsl:when test="$increment and @path = 'master'">
                <branch name="{$increment/@to}" path="master" mergeFrom="{@name}">
                    <xsl:apply-templates select="@*[name() != 'name' and name() != 'path' and name() != 'mergeFrom'] | node()"/>
                </branch>
                <xsl:value-of select="preceding-sibling::text()[1]"/>
                <branch>
                    <xsl:apply-templates select="@*[name() != 'path'] | node()"/>
                </branch>
            </xsl:when>
            <xsl:otherwise>
                <xsl:copy>
                    <xsl:apply-templates select="@*"/>
                    <xsl:if test="/all/components-to-obsoletize/component[@name = $component and @to = current()/@name]">
                        <xsl:attribute name="obsolete">true</xsl:attribute>
                    </xsl:if>
                    <xsl:apply-templates select="node()"/>
                </xsl:copy>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>
</xsl:stylesheet>
