/*
 * Solr search handler that turns OpenURL request parameters into a Solr query, runs it, and may
 * run a second query. init reads the handler's "dtic" defaults into three stores: OpenURL-to-field
 * mappings, identifier field names and general settings. handleRequestBody calls
 * transformParameters for a first pass, which prefers an identifier query (PMID, then a
 * referrer-specific identifier, then DOI) and otherwise builds fielded clauses from rft.*
 * metadata. If an identifier query found nothing, a second pass with firstSearch false skips the
 * referrer and DOI branches, and the metadata query is run instead.
 */
package dk.lorravo.dtic.solr;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.PluginInfo;
import org.apache.solr.handler.component.SearchHandler;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.ResultContext;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.search.DocSlice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenUrlResolverPlugin extends SearchHandler {

    private static Logger log = LoggerFactory.getLogger(OpenUrlResolverPlugin.class);
    /**
     * OpenURL parameter name to Solr field, keyed with the "dtic." prefix removed, e.g. default
     * "dtic.rft.jtitle" is stored under "rft.jtitle".
     */
    private final Map<String, String> openURL2Solr = new HashMap<String, String>();
    /**
     * All other "dtic." settings, prefix removed; "source_id" is the one read here.
     */
    private final Map<String, Object> configuration = new HashMap<String, Object>();
    /**
     * Field names combined with source_id to build identifier clauses; only the default values are
     * kept, not their parameter names.
     */
    private final List<String> pureNames = new ArrayList<String>();

    // Parameters that should be preserved in original form
    private static final List<String> preserveParams;
    static {
        // Only these names, plus any starting with "f." or "boost.", are copied from the incoming
        // request into the rewritten parameters.
        preserveParams = new ArrayList<String>();
        preserveParams.add("wt");
        preserveParams.add("qt");
        preserveParams.add("rows");
        preserveParams.add("defType");
        preserveParams.add("q.op");
        preserveParams.add("echoParams");
        preserveParams.add("qf");
        preserveParams.add("mm");
        preserveParams.add("fq");
        preserveParams.add("debug");
    }

    /**
     * Stays empty unless init finds source_id. The trailing backslash escapes the colon that
     * addQueryValue puts after it, so source_id "src" and PMID "123" give the clause
     * src:pubmed\:123.
     */
    private String pubmedIdField = "";

    @Override
    public void init(PluginInfo info) {
        super.init(info);
        // defaults is filled by super.init, so it must run first.
        Iterator<String> it = defaults.getParameterNamesIterator();
        while(it.hasNext()) {
            String paramName = it.next();
            // The tests run from most to least specific, because every "dtic.rft" or "dtic.pure"
            // name would also match the plain "dtic" test; substring(5) drops "dtic.".
            if(paramName.startsWith("dtic.rft")) {
                openURL2Solr.put(paramName.substring(5),defaults.get(paramName));
            } else if(paramName.startsWith("dtic.pure")) {
                pureNames.add(defaults.get(paramName));
            } else if(paramName.startsWith("dtic")) {
                configuration.put(paramName.substring(5), defaults.get(paramName));
            }
        }
        if (configuration.containsKey("source_id")) {
            pubmedIdField = String.format("%s:pubmed\\", configuration.get("source_id"));
        }
    }

    @Override
    public void handleRequestBody(SolrQueryRequest request, SolrQueryResponse response) throws Exception {

        log.debug("Calling OpenUrlResolverPlugin");

        SolrParams params = request.getParams();

        log.debug("Before calling searchHandler.handleRequestBody");
        log.debug(printParameters(params));

        // Index 0 is a Boolean telling whether an identifier query was built, index 1 the
        // rewritten parameters.
        ArrayList<Object> transformedParamsList = transformParameters(params, true);

        Boolean runAgain = (Boolean) transformedParamsList.get(0);
        request.setParams((SolrParams) transformedParamsList.get(1));

        super.handleRequestBody(request, response);

        // Stays -1 when the response holds no recognised result type, which prevents a second
        // search.
        long count = -1;
        Object docs = response.getValues().get("response");

        // The result object type depends on the Solr components in use, so each known form is
        // checked for its total match count.
        if (docs != null) {
            if (docs instanceof DocSlice) {
                count = ((DocSlice)docs).matches();
            } else if (docs instanceof ResultContext) {
                count = ((ResultContext)docs).docs.matches();
            } else if (docs instanceof SolrDocumentList) {
                count = ((SolrDocumentList)docs).getNumFound();
            }
        }
        
        // Run again if doi or pure id query does not return any result
        if (runAgain && count == 0) {
            // params still holds the original request values, so the metadata query is built from
            // the same input without the identifier branches.
            SolrParams newParams = (SolrParams) transformParameters(params, false).get(1);
            // The metadata query is empty when no rft.* parameter maps to a field, in which case
            // the first, empty result is kept.
            if (newParams.get("q") != null && !newParams.get("q").trim().equals("")) {
                log.info("No match on DOI or Pure id - search again on other metadata");
                request.setParams(newParams);
                // The empty result of the first search, and its debug output, give way to those of the second
                response.getValues().remove("response");
                response.getValues().remove("debug");
                super.handleRequestBody(request, response);
            }
        }

        log.debug("After calling searchHandler.handleRequestBody");
        log.debug(printParameters(request.getParams()));
    }

    @Override
    public String getDescription() {
        return "Solr OpenURL resolver plugin";
    }

    @Override
    public String getSource() {
        return "vcs.example/home/git/metastore";
    }

    /**
     * Builds q from the incoming parameters and copies the preserved Solr parameters. The returned
     * flag is true when the referrer or DOI branch was entered on a first pass.
     */
    protected ArrayList<Object> transformParameters(SolrParams inParams, boolean firstSearch) {
        ModifiableSolrParams outParams = new ModifiableSolrParams();
        
        // Working on a decoded copy leaves the request's own parameters untouched.
        inParams = decode(inParams);

        boolean doiOrPureSearch = false;
        
        // The PMID checks come before the firstSearch test, so a PMID query is built on both
        // passes and never sets the flag.
        if (inParams.get("rft.pmid") != null) {
            addQueryValue(outParams, pubmedIdField, escapeQueryChars(inParams.get("rft.pmid")));
        } else if (inParams.get("rft_id") != null && inParams.get("rft_id").startsWith("info:pmid")) {
            addQueryValue(outParams, pubmedIdField, escapeQueryChars(getIdValue(inParams.get("rft_id"))));
        } else if (firstSearch) {
            // The referrer check is case-insensitive; rft_dat must have the 8-4-4-4-12 layout of
            // word characters, and at least one identifier field must be configured.
            if(  inParams.get("rfr_id") != null
                    && inParams.get("rfr_id").equalsIgnoreCase("info:sid/pure.atira.dk:pure")
                    && inParams.get("rft_dat") != null
                    && inParams.get("rft_dat").matches("\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}")
                    && pureNames.size() > 0) {
                List<String> pureIds = new ArrayList<String>();
                for(String v : pureNames) {
                    // With source_id "src", field "id", each value becomes src:id\:<escaped
                    // rft_dat>, and the clauses are joined with " OR ".
                    pureIds.add(String.format("%s:%s\\:%s", configuration.get("source_id"), v, escapeQueryChars(inParams.get("rft_dat"))));
                }

                // Create query where just one of the fields may match the Pure id
                Joiner joiner = Joiner.on(" OR ");
                outParams.add("q", new String[] {joiner.join(pureIds)});
                doiOrPureSearch = true;
            } else if (openURL2Solr.containsKey("rft.doi") && inParams.get("rft_id") != null && inParams.get("rft_id").startsWith("info:doi")) {
                String value = escapeQueryChars(getIdValue(inParams.get("rft_id")));
                // When rft_id has no "info:x/..." form the value is empty and no q is added, so
                // the metadata branch below still runs in this same pass.
                if (value.length() > 0) {
                    // Some DOIs are stored in all uppercase, so avoid case problems
                    if (value.matches(".*[a-zA-Z].*")) {
                        // E.g. "10.1/Ab" escapes to 10.1\/Ab and yields (10.1\/Ab OR 10.1\/ab OR
                        // 10.1\/AB); values without letters need only one form.
                        addQueryValue(outParams, openURL2Solr.get("rft.doi"), String.format("(%s OR %s OR %s)", value, value.toLowerCase(), value.toUpperCase()));
                    } else {
                        addQueryValue(outParams, openURL2Solr.get("rft.doi"), value);
                    }
                }
                doiOrPureSearch = true;
            }
        }

        // Also reached on the first pass when no identifier branch produced a clause.
        if (outParams.get("q") == null) {
            // Save all qParams in multimap for easy storage
            ArrayListMultimap<String, String> qParams = ArrayListMultimap.create();
            
            // Get the metadata format
            String format = getSolrFormat(inParams);
            if (format != null) {
                // The literal key "format" becomes a format:<value> clause.
                qParams.put("format", format);
            }

            // Any mapped author parameter triggers one call covering both rft.aulast and rft.au,
            // so later author parameters do not add duplicates.
            boolean authorsSet = false;

            // Try to transform from OpenURL to Solr
            Iterator<String> it = inParams.getParameterNamesIterator();
            while(it.hasNext()) {
                String paramName = it.next();
                if (paramName.startsWith("rft.")) {
                    if (openURL2Solr.containsKey(paramName)) {
                        
                        if (paramName.startsWith("rft.au")) {
                            if (!authorsSet) {
                                qParams.putAll(addAuthorParameters(inParams));
                                authorsSet = true;
                            }
                        } else {
                            // get returns only the first value of a repeated parameter.
                            String value = inParams.get(paramName);

                            // Make sure isbn/issn matches if on different format
                            if (paramName.endsWith("isbn") || paramName.endsWith("issn")) {
                                // E.g. ISSN "1234-5678" becomes "12345678" before escaping.
                                value = value.replace("-", "");
                            }
                            
                            // Escaped and wrapped in parentheses so multi-word values stay within
                            // the one field.
                            qParams.put(openURL2Solr.get(paramName), String.format("(%s)", escapeQueryChars(value)));
                        }
                    } else if (!paramName.equals("rft.genre") && !paramName.equals("rft.aufirst") && !paramName.equals("rft.auinit")) {
                        // These OpenURL parameters are not supported for now. 
                        log.info("Metadata in OpenURL not supported: " + paramName);
                    }
                }
            }

            // Entries become "field:value" joined by spaces, e.g. format:article title:(Foo bar);
            // an empty map joins to an empty string.
            Joiner.MapJoiner joiner = Joiner.on(" ").withKeyValueSeparator(":");
            
            // Store in a normal q param
            outParams.add("q", new String[] {joiner.join(qParams.entries())});
        }
        
        // Store the unescaped query in its own parameter
        if (outParams.get("q") != null && outParams.get("q").length() > 0) {
            // The length check matters because unescapeQueryChars always reads the last character
            // and would fail on an empty string.
            outParams.add("unescaped_q", new String[] {unescapeQueryChars(outParams.get("q"))});
        }
        
        // "q" is not preserved, so any incoming q is replaced by the one built above.
        preserveSolrParams(inParams, outParams);
        
        return new ArrayList<Object>(Arrays.asList(doiOrPureSearch, outParams));
    }

    /**
     * Some parameters from the actual Solr search should be preserved
     */
    private void preserveSolrParams(SolrParams inParams, ModifiableSolrParams outParams) {
        Iterator<String> it = inParams.getParameterNamesIterator();

        // Check for explicit Solr parameters
        while(it.hasNext()) {
            String paramName = it.next();

            // Some parameters from the original query should be preserved
            // Note: Don't use startsWith for 'f' and 'boost' as this can conflict with other parameters in OpenURL that start the same way
            if (preserveParams.contains(paramName) || paramName.startsWith("f.") || paramName.startsWith("boost.")) {
                // Make sure multi-value parameters are handled correctly
                if (inParams.getParams(paramName).length > 1) {
                    // Repeated parameters such as several fq values are copied in full; a single
                    // value is copied as is.
                    outParams.add(paramName, inParams.getParams(paramName));
                } else {
                    outParams.add(paramName, new String[] {inParams.get(paramName)});
                }
            }
        }
    }

    private void addQueryValue(ModifiableSolrParams params, String key, String value) {
        if (value != null && !value.trim().equals("")) {
            params.add("q", new String[] {String.format("%s:%s", key, value)}); // Note: use add and not set as q may have a value that should not be overwritten 
        }
    }

    /**
     * rft_id identifies doi and other information. Only extract the identifier value.
     */
    private String getIdValue(String id) {
        String value = "";

        // Use regular expression to easily extract id
        Pattern p = Pattern.compile("info:(\\w*)\\/(.*)");
        Matcher m = p.matcher(id);

        if (m.matches()) {
            value = m.group(2);
        }

        return value;
    }

    /**
     * rft.au and rft.aulast may be added in different ways. Make sure they are both apparent in the query
     */
    private Multimap<String, String> addAuthorParameters(SolrParams params) {
        Multimap<String, String> multimap = ArrayListMultimap.create();
        
        String nameField = null;

        // The aulast mapping wins when both exist; both rft.aulast and every rft.au value then go
        // to that one field.
        if (openURL2Solr.containsKey("rft.aulast")) {
            nameField = openURL2Solr.get("rft.aulast");
        } else if (openURL2Solr.containsKey("rft.au")) {
            nameField = openURL2Solr.get("rft.au");
        }

        if (nameField != null) {
            // aulast is explicitly set
            if (params.get("rft.aulast") != null) {
                multimap.put(nameField, String.format("(%s)", escapeQueryChars(params.get("rft.aulast"))));
            }
            
            // Try to find last names in au
            if (params.get("rft.au") != null) {
                List<String> authors  = Arrays.asList(params.getParams("rft.au"));

                for (String author : authors) {
                    // If the name contains a comma, assume the last name comes before it
                    if (author.contains(",")) {
                        // "Smith, John" contributes only (Smith); "John Smith" is kept whole.
                        multimap.put(nameField, String.format("(%s)", escapeQueryChars(author.substring(0, author.indexOf(",")))));
                    } else {
                        multimap.put(nameField, String.format("(%s)", escapeQueryChars(author)));
                    }
                }
            }
        }
        
        return multimap;
    }

    /**
     * Try to determine solr format based on rft_val_fmt and rft.genre
     */
    public String getSolrFormat(SolrParams params) {

        String format = params.get("rft_val_fmt");
        if (format != null) {
            // Keeps the text after the last colon, lower-cased, e.g.
            // "info:ofi/fmt:kev:mtx:journal" gives "journal".
            format = format.substring(format.lastIndexOf(":") + 1).toLowerCase();
        }
        String genre = params.get("rft.genre");
        if(genre != null) {
            genre = genre.toLowerCase();
        }

        String solrFormat = null;

        // book with genre proceeding maps to article, other book genres to book; journal maps to
        // article for article, conference, proceeding or preprint genres or any rft.atitle, and to
        // journal for journal or issue; all other combinations give null and add no format clause.
        if ("book".equals(format)) {
            if ("proceeding".equals(genre)) {
                solrFormat = "article";
            } else {
                solrFormat = "book";
            }
        } else if ("journal".equals(format)) {
            if ("article".equals(genre) || "conference".equals(genre) || "proceeding".equals(genre) || "preprint".equals(genre) || params.get("rft.atitle") != null) {
                solrFormat = "article";
            } else if ("journal".equals(genre) || "issue".equals(genre)) {
                solrFormat = "journal";
            }
        }                

        return solrFormat;
    }
    
    private ModifiableSolrParams decode(SolrParams inParams) {
        ModifiableSolrParams solrParams = new ModifiableSolrParams();
        
        Iterator<String> it = inParams.getParameterNamesIterator();
        while(it.hasNext()) {
            String paramName = it.next();
            // A copy, so that the request's own values stay as they came for the second pass
            String[] values  = inParams.getParams(paramName).clone();

            // OpenURL should be UTF-8 encoded
            for(int i = 0; i < values.length; i++) {
                try {
                    // Decoded twice so doubly encoded values come out plain, e.g. "%2520" becomes
                    // "%20" and then a space. If either step fails, the element keeps its original
                    // value, since it is assigned only after both succeed.
                    values[i] = URLDecoder.decode(URLDecoder.decode(values[i], "UTF-8"), "UTF-8");
                } catch (UnsupportedEncodingException|IllegalArgumentException ex) {
                    // Keep the value as it is
                }
            }
            
            
            // set replaces rather than appends, so each name keeps exactly its decoded values.
            solrParams.set(paramName, values);
        }
                
        return solrParams;
    }
    
     /**
      * Prefixes each listed query-syntax character with a backslash, e.g. "10.1/x-1" becomes
      * 10.1\/x\-1; whitespace is left as is.
      */
     private String escapeQueryChars(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          // These characters are part of the query syntax and must be escaped
          if (c == '\\' || c == '+' || c == '-' || c == '!'  || c == '(' || c == ')' || c == ':'
            || c == '^' || c == '[' || c == ']' || c == '\"' || c == '{' || c == '}' || c == '~'
            || c == '*' || c == '?' || c == '|' || c == '&'  || c == ';' || c == '/'
            ) {
            sb.append('\\');
          }
          sb.append(c);
        }
        return sb.toString();
      }
      
      /**
       * Compares each character with the next and drops a backslash that precedes a listed
       * character, e.g. a\:b becomes a:b; the final character is appended after the loop because
       * it has no successor. Needs a non-empty string.
       */
      private String unescapeQueryChars(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length()-1; i++) {
          char e = s.charAt(i);
          char c = s.charAt(i+1);
          // These characters are part of the query syntax and were escaped
          if (e == '\\' && (c == '\\' || c == '+' || c == '-' || c == '!'  || c == '(' || c == ')' || c == ':'
            || c == '^' || c == '[' || c == ']' || c == '\"' || c == '{' || c == '}' || c == '~'
            || c == '*' || c == '?' || c == '|' || c == '&'  || c == ';' || c == '/'
            )) {
              // Don't append for escaped characters
            } else {
                sb.append(e);
            }
        }
        sb.append(s.charAt(s.length()-1));
        return sb.toString();
    }

    /**
     * Logs only the first value of each parameter.
     */
    private String printParameters(SolrParams params) {
        StringBuilder stringBuilder = new StringBuilder();

        Iterator<String> it = params.getParameterNamesIterator();
        while (it.hasNext()) {
            String param = it.next();
            stringBuilder.append("Param ").append(param).append(" has value ").append(params.get(param)).append("\n");
        }
        return stringBuilder.toString();
    }
}
