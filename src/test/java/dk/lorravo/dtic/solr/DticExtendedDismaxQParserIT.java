/*
 * Integration tests that index six short titles, run the same queries with defType=dticedismax and
 * with edismax, and compare the matching ids. They check that dticedismax joins terms with AND
 * inside parentheses and beside boolean operators, but not inside phrases and ranges or before
 * signed clauses. addRecords fills the index once before any test; every test goes through search.
 */
package dk.lorravo.dtic.solr;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs queries with defType=dticedismax against the /select handler of the Solr that the build
 * starts for the integration tests.
 */
public class DticExtendedDismaxQParserIT {

    /**
     * One client for the whole class, created in addRecords and read by both search overloads.
     */
    private static SolrServer solr;

    @BeforeClass
    public static void addRecords() throws Exception {
        solr = new HttpSolrServer(System.getProperty("solr.url"));
        // Emptying the index first keeps documents from earlier runs out of the expected id lists.
        solr.deleteByQuery("*:*");
        String[] titles = {"alpha beta", "alpha", "gamma", "beta alpha delta", "epsilon", "alpha beta delta"};
        for (int i = 0; i < titles.length; i++) {
            SolrInputDocument document = new SolrInputDocument();
            // Ids follow array position plus one, so p4 is "beta alpha delta" and p5 is "epsilon".
            document.addField("id", "p" + (i + 1));
            document.addField("title", titles[i]);
            solr.add(document);
        }
        // Committing makes the six documents searchable before the first test runs.
        solr.commit();
    }

    @Test
    public void termsInASubqueryAreJoinedByAnd() throws Exception {
        // dticedismax reads this as (alpha AND beta) OR gamma: p1, p4 and p6 hold both words and
        // p3 holds gamma. Plain edismax matches any term, which adds p2 ("alpha").
        assertEquals(asList("p1", "p3", "p4", "p6"), search("dticedismax", "(alpha beta) gamma"));
        assertEquals(asList("p1", "p2", "p3", "p4", "p6"), search("edismax", "(alpha beta) gamma"));
    }

    @Test
    public void termsBesideBooleanOperatorsAreJoinedByAnd() throws Exception {
        // alpha AND beta OR gamma: both alpha and beta are required
        assertEquals(asList("p1", "p4", "p6"), search("dticedismax", "alpha beta OR gamma"));
        // By default a lowercase "or" is taken as an operator, giving the same result as "OR".
        assertEquals(asList("p1", "p4", "p6"), search("dticedismax", "alpha beta or gamma"));
        SolrQuery query = new SolrQuery("alpha beta or gamma");
        // With lowercaseOperators off, "or" is just a term, so there is no operator and plain
        // edismax matches any word.
        query.set("lowercaseOperators", false);
        assertEquals(asList("p1", "p2", "p3", "p4", "p6"), search("dticedismax", query));
    }

    @Test
    public void noAndInsidePhrasesAndRangesOrBeforeSignedClauses() throws Exception {
        // The phrase matches p1 and p6 but not p4, whose words are reversed; requiring delta
        // leaves p6.
        assertEquals(asList("p6"), search("dticedismax", "(\"alpha beta\") delta OR gamma"));
        assertEquals(asList("p4", "p6"), search("dticedismax", "title:[alpha TO beta] delta OR gamma"));
        // A result of p2 and p5 shows alpha stayed optional: no AND was put before -beta, which
        // still excludes p1, p4 and p6.
        assertEquals(asList("p2", "p5"), search("dticedismax", "alpha -beta OR epsilon"));
        // Neither subquery nor operator: plain edismax
        assertEquals(search("edismax", "alpha beta"), search("dticedismax", "alpha beta"));
    }

    private static List<String> search(String defType, String q) throws Exception {
        return search(defType, new SolrQuery(q));
    }

    private static List<String> search(String defType, SolrQuery query) throws Exception {
        // Both parameters are set on the given query, overwriting any values the caller put there.
        query.set("defType", defType);
        query.set("qf", "title");
        List<String> ids = new ArrayList<String>();
        for (SolrDocument document : solr.query(query).getResults()) {
            ids.add((String) document.getFieldValue("id"));
        }
        // Sorting drops the relevance order, so the tests compare sets of ids.
        Collections.sort(ids);
        return ids;
    }
}
