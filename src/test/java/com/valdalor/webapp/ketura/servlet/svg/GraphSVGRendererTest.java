package com.valdalor.webapp.ketura.servlet.svg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

/**
 * The vertical scale of GraphSVGRenderer against what it draws.
 */
public class GraphSVGRendererTest extends TestCase
{
	/**
	 * With 200 points the bars are narrower than 5 pixels and are drawn as stepped line stacks
	 * (107). They still stack on the bars only, as the scale counted them, and the stacked line
	 * (105) not on them: every corner of both outlines lies inside the graph region, whose top is
	 * y = 3.
	 */
	public void testNarrowBarsStayInsideTheScaleBesideAStackedLine() throws Exception
	{
		double[] adBars = new double[200];
		double[] adStackedLine = new double[200];
		Arrays.fill(adBars, 10.0);
		Arrays.fill(adStackedLine, 10.0);
		String[] asLabels = new String[200];
		Arrays.fill(asLabels, "x");
		StringWriter svg = new StringWriter();
		new GraphSVGRenderer(new PrintWriter(svg), "Title", "Subtitle", asLabels,
			new GraphSeries[] {new GraphSeries(adBars, 100, 3), new GraphSeries(adStackedLine, 105, 22)},
			new LegendItem[] {new LegendItem("Bars", 0, 100, 3)}, 600, 400, null, null, Locale.UK, null, null)
			.render();

		Matcher path = Pattern.compile("<path class='barSeries(?:3|22)' d='([^']*)'/>").matcher(svg.toString());
		int cPaths = 0;
		while (path.find())
		{
			Matcher coordinate = Pattern.compile("[ML](\\S+) (-?\\d+)").matcher(path.group(1));
			int cCoordinates = 0;
			while (coordinate.find())
			{
				assertTrue(path.group(1), Integer.parseInt(coordinate.group(2)) >= 3);
				++cCoordinates;
			}
			assertTrue(path.group(1), cCoordinates >= 200);
			++cPaths;
		}
		assertEquals(svg.toString(), 2, cPaths);
	}
}
