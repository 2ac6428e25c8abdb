/*
 * Registers the custom query parser with Solr: each createParser call returns a new
 * DticExtendedDismaxQParser built from the given query string, local parameters, parameters and
 * request, and init ignores its configuration list.
 */
package dk.lorravo.dtic.solr;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

public class DticExtendedDismaxQParserPlugin extends QParserPlugin {

    public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
        return new DticExtendedDismaxQParser(qstr, localParams, params, req);
    }

    @Override
    public void init(NamedList namedList) {
    }
}
