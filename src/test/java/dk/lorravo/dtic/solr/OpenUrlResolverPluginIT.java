/*
 * Integration tests that send OpenURL parameters to the /openurl handler and check which of three
 * indexed records come back. Record a carries a PubMed id, an orbit-prefixed UUID, a DOI and full
 * journal metadata, b is a book with a research-prefixed UUID, and c has only a mixed-case DOI and
 * a title. The tests cover lookups by PubMed id, DOI and Pure UUID, a retry on the metadata when a
 * DOI finds nothing, the mapping of metadata to field queries, and plain Solr parameters passed
 * through. openUrl builds each request, ids reads the sorted hits and echoed reads a parameter
 * from the response header.
 */
package dk.lorravo.dtic.solr;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs OpenURL requests against the /openurl handler of the Solr that the build starts for the
 * integration tests, with the example Solr home.
 */
public class OpenUrlResolverPluginIT {

    private static final String JOURNAL = "info:ofi/fmt:kev:mtx:journal";
    private static final String BOOK = "info:ofi/fmt:kev:mtx:book";
    /**
     * The UUIDs are stored in source_id after an "orbit:" or a "research:" prefix; the Pure tests
     * send them bare in rft_dat.
     */
    private static final String ORBIT_UUID = "0a1b2c3d-0000-1111-2222-333344445555";
    private static final String RESEARCH_UUID = "9f8e7d6c-aaaa-bbbb-cccc-ddddeeeeffff";

    private static SolrServer solr;

    @BeforeClass
    public static void addRecords() throws Exception {
        solr = new HttpSolrServer(System.getProperty("solr.url"));
        solr.deleteByQuery("*:*");
        // Record a gets two source_id values; addField keeps both instead of replacing the first.
        solr.add(record("a", "source_id", "pubmed:12345", "source_id", "orbit:" + ORBIT_UUID,
                "doi", "10.1000/abc.def", "format", "article", "title", "Deep water waves",
                "journal_title", "Ocean Letters", "author", "Smith, John", "author", "Jones, Ann",
                "issn", "03178471", "year", "2010"));
        solr.add(record("b", "source_id", "research:" + RESEARCH_UUID, "doi", "10.1000/XYZ.BOOK",
                "format", "book", "title", "Deep water waves", "isbn", "9780123456789", "year", "2012"));
        solr.add(record("c", "doi", "10.1000/MiXed.Case", "format", "article", "title", "C++ Primer"));
        solr.commit();
    }

    @Test
    public void pubmedIdFindsTheRecordByItsSourceId() throws Exception {
        assertEquals(asList("a"), ids(openUrl("rft.pmid", "12345")));
        // The PubMed id is found the same way as a separate rft.pmid and inside rft_id as
        // info:pmid/12345.
        assertEquals(asList("a"), ids(openUrl("rft_id", "info:pmid/12345")));
    }

    @Test
    public void doiFindsTheRecordWhateverTheCaseOfTheStoredDoi() throws Exception {
        // Each DOI is sent in a different case from the stored one, so the lookup must ignore case
        // on both sides.
        assertEquals(asList("a"), ids(openUrl("rft_id", "info:doi/10.1000/ABC.Def")));
        assertEquals(asList("b"), ids(openUrl("rft_id", "info:doi/10.1000/xyz.book")));
        assertEquals(asList("c"), ids(openUrl("rft_id", "info:doi/10.1000/MiXed.Case")));
    }

    @Test
    public void pureIdFindsTheRecordUnderAnyConfiguredPureName() throws Exception {
        assertEquals(asList("a"), ids(openUrl("rfr_id", "info:sid/pure.atira.dk:pure", "rft_dat", ORBIT_UUID)));
        // The same rfr_id with a different UUID finds b under its research: prefix, as a is found
        // under orbit:.
        assertEquals(asList("b"), ids(openUrl("rfr_id", "info:sid/pure.atira.dk:pure", "rft_dat", RESEARCH_UUID)));
    }

    @Test
    public void doiThatFindsNothingIsRetriedOnTheOtherMetadata() throws Exception {
        // The title comes doubly encoded; the second search decodes it from the request as it came.
        QueryResponse response = openUrl("rft_id", "info:doi/10.9999/missing",
                "rft.atitle", URLEncoder.encode(URLEncoder.encode("C++ Primer", "UTF-8"), "UTF-8"), "debug", "query");
        assertEquals(asList("c"), ids(response));
        // Exactly one result list and one debug section show that the retry replaced the failed
        // DOI search instead of adding a second response.
        assertEquals(1, response.getResponse().getAll("response").size());
        assertEquals(1, response.getResponse().getAll("debug").size());
        assertEquals("title:(C++ Primer)", echoed(response, "unescaped_q"));
    }

    @Test
    public void metadataBecomesFieldQueries() throws Exception {
        // Hyphens leave the ISSN, each rft.au gives its last name, and the format comes from
        // rft_val_fmt with rft.atitle; rft.foo is not supported and is skipped.
        assertEquals(asList("a"), ids(openUrl("rft_val_fmt", JOURNAL, "rft.atitle", "Deep water", "rft.foo", "bar")));
        // The hyphenated ISSN matches the stored 03178471 and each rft.au matches by last name.
        assertEquals(asList("a"), ids(openUrl("rft.atitle", "Deep water", "rft.issn", "0317-8471",
                "rft.au", "Smith, J.", "rft.au", "Jones, A.", "rft.date", "2010")));
        // Brown is not an author of a, and the empty result shows that every rft.au is required.
        assertEquals(Collections.emptyList(), ids(openUrl("rft.atitle", "Deep water", "rft.au", "Smith, J.", "rft.au", "Brown, B.")));
        // The hyphenated ISBN matches the stored 9780123456789.
        assertEquals(asList("b"), ids(openUrl("rft_val_fmt", BOOK, "rft.btitle", "Deep water",
                "rft.isbn", "978-0-12-345678-9")));
        assertEquals(asList("a"), ids(openUrl("rft_val_fmt", JOURNAL, "rft.genre", "article", "rft.jtitle", "Ocean")));
    }

    @Test
    public void keptSolrParametersStillAct() throws Exception {
        // fq is not OpenURL metadata but still narrows the hits to the book, and the echoed query
        // shows rft.btitle searched in title.
        QueryResponse response = openUrl("rft.btitle", "Deep water", "fq", "format:book");
        assertEquals(asList("b"), ids(response));
        assertEquals("title:(Deep water)", echoed(response, "unescaped_q"));

        response = openUrl("rft.btitle", "Deep water", "rows", "0");
        // Both a and b have the title, so two are found while rows=0 returns none of them.
        assertEquals(2, response.getResults().getNumFound());
        assertEquals(0, response.getResults().size());

        // A doubly encoded value comes out plain
        assertEquals(asList("a"), ids(openUrl("rft_id", URLEncoder.encode("info:doi/10.1000/abc.def", "UTF-8"))));
    }

    @Test
    public void harmlessMistakesFallBackToTheMetadata() throws Exception {
        // Nothing after the slash: the metadata query is built in the first search
        QueryResponse response = openUrl("rft_id", "info:doi/", "rft.atitle", "Primer");
        assertEquals(asList("c"), ids(response));
        assertEquals("title:(Primer)", echoed(response, "q"));

        // No UUID: no Pure query
        response = openUrl("rfr_id", "info:sid/pure.atira.dk:pure", "rft_dat", "12345", "rft.atitle", "Primer");
        assertEquals(asList("c"), ids(response));
        assertFalse(echoed(response, "q").contains("source_id"));

        // A broken %-encoding is kept as it is
        response = openUrl("rft.atitle", "100% Primer");
        // "% P" is not valid percent-encoding, so the value reaches the query unchanged.
        assertEquals("title:(100% Primer)", echoed(response, "unescaped_q"));
    }

    /**
     * Names and values alternate, so the array needs an even length; an odd one throws
     * ArrayIndexOutOfBoundsException at the last name.
     */
    private static SolrInputDocument record(String id, String... fieldsAndValues) {
        SolrInputDocument document = new SolrInputDocument();
        document.addField("id", id);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            document.addField(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return document;
    }

    private static QueryResponse openUrl(String... namesAndValues) throws Exception {
        ModifiableSolrParams params = new ModifiableSolrParams();
        // qt routes the request to the /openurl handler rather than the default one.
        params.set("qt", "/openurl");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // add rather than set keeps repeated names, as the tests with two rft.au values need.
            params.add(namesAndValues[i], namesAndValues[i + 1]);
        }
        return solr.query(params);
    }

    private static String echoed(QueryResponse response, String name) {
        // Reads the parameter from the params list in the response header; the cast fails if that
        // list is missing.
        return (String) ((NamedList<?>) response.getHeader().get("params")).get(name);
    }

    private static List<String> ids(QueryResponse response) {
        List<String> list = new ArrayList<String>();
        for (SolrDocument document : response.getResults()) {
            list.add((String) document.getFieldValue("id"));
        }
        // Sorting drops the relevance order, so a test can compare the hits with a fixed list.
        Collections.sort(list);
        return list;
    }
}
