package info.syronor.neeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import info.syronor.neeo.objects.Classification;
import info.syronor.neeo.objects.FacetDef;
import nu.xom.Builder;

/** What the gateway reads from the settings and the partner registry, and the JEL texts. */
public class RegistryTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestHome.prepare();
		File neeo = new File(TestHome.home, ".neeo");
		// the JEL texts, parsed from a tab-separated file and listed as a related configuration
		File csv = new File(TestHome.home, "jel.csv");
		TestHome.write(csv, "code\ten\tes\tde\tfr\n"
				+ "E\tMacroeconomics\tMacroeconomía\tMakroökonomik\tMacroéconomie\n"
				+ "E2\tConsumption, Saving\tConsumo, ahorro\tKonsum, Sparen\tConsommation, épargne\n"
				+ "E21\t Consumption, Saving \tConsumo, ahorro\tKonsum, Sparen\tConsommation, épargne\n");
		JELCSVParser.parseFile(csv, new File(neeo, "jel.properties"));
		File header = new File(TestHome.home, "header.csv");
		TestHome.write(header, "code\ten\tes\tde\tfr\n");
		JELCSVParser.parseFile(header, new File(neeo, "header.properties"));
		TestHome.write(new File(neeo, "general.properties"), TestHome.read(new File(neeo, "general.properties"))
				.replace("neeo.relatedconfigurations=sru.properties", "neeo.relatedconfigurations=sru.properties,jel.properties"));
		NEEOConfiguration.getConfiguration();

		TestHome.partner("nl.org", "active", TestHome.document("nl.org"));
		TestHome.partner("be.org", "active", TestHome.document("be.org").replace(">NL<", ">BE<"));
		TestHome.partner("de.org", "valid", TestHome.document("de.org").replace(">NL<", ">DE<"));
		TestHome.partner("fr.org", "new", TestHome.document("fr.org"));
		// an invalid configuration (no country) leaves its partner out of the registry
		TestHome.partner("xx.org", "active", TestHome.document("xx.org").replace("<dcterms:spatial>NL</dcterms:spatial>", ""));
	}

	@Test
	public void jelCodesGetTheirTextsFromGeneralToSpecific() throws Exception {
		NEEOConfiguration.importJelTree();
		Publication publication = new ModsPublication(new Builder().build(new StringReader(
				"<mods xmlns='http://www.loc.gov/mods/v3'><classification authority='info:eu-repo/authority/jel'>E21"
						+ "</classification><classification authority='info:eu-repo/authority/jel'>E</classification>"
						+ "<classification>Q1</classification></mods>")).getRootElement());
		List<Classification> jel = publication.getClassifications("JEL", false);

		assertEquals(2, jel.size());
		assertEquals(Arrays.asList("Macroeconomics", "Consumption, Saving"), NEEOConfiguration.getJelDesc("en", jel.get(0)));
		assertEquals(Arrays.asList("Makroökonomik"), NEEOConfiguration.getJelDesc("de", jel.get(1)));
	}

	@Test
	public void partnersAreListedByStatusWithOnePartnerOfTheDay() throws Exception {
		Partners partners = Partners.getPartners();
		assertEquals(new HashSet<String>(Arrays.asList("nl.org", "be.org")), ids(partners.getList("active")));
		assertEquals(Arrays.asList("BE", "NL"), partners.getSortedCountries("active"));

		Partner ofTheDay = Partners.getRandom("active");
		assertEquals("active", ofTheDay.getStatus());
		for (int i = 0; i < 20; i++) {
			assertEquals(ofTheDay, Partners.getRandom("active"));
		}
	}

	@Test
	public void administratorsAndFacetsComeFromTheSettings() throws Exception {
		assertTrue(NEEOConfiguration.isAdmin("admin"));
		assertFalse(NEEOConfiguration.isAdmin("Admin"));

		assertEquals(new HashSet<String>(Arrays.asList("partner", "genre", "journal", "authorLastName")),
				NEEOConfiguration.facetMap.keySet());
		assertEquals("author", NEEOConfiguration.facetMap.get("authorLastName").getUrlParameter());
		FacetDef genre = NEEOConfiguration.getConfiguration().getFacet("genre");
		assertEquals("Type", genre.getTitle());
		assertEquals("Working paper", genre.getTranslations().get("workingPaper"));
		assertEquals(Arrays.asList("article", "workingPaper", "book", "bookPart", "conferencePaper"), genre.getTranslationKeys());
		assertEquals(FacetDef.SortOn.VALUE, genre.getSortOn());
	}

	private static HashSet<String> ids(List<Partner> partners) {
		HashSet<String> ids = new HashSet<String>();
		for (Partner partner : partners) {
			ids.add(partner.getId());
		}
		return ids;
	}
}
