package dk.lorravo.dtic.solr;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.ExtendedDismaxQParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends ExtendedDismaxQParser and ensures explicit ANDs are added between
 * clauses if needed
 */
public class DticExtendedDismaxQParser extends ExtendedDismaxQParser {

    private static Logger log = LoggerFactory.getLogger(DticExtendedDismaxQParser.class);

    private DticExtendedDismaxConfiguration dticConfig;

    public DticExtendedDismaxQParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
        super(qstr, localParams, params, req);
        this.dticConfig = new DticExtendedDismaxConfiguration(localParams, params, req);
    }

    @Override
    protected Query parseOriginalQuery(ExtendedSolrQueryParser up, String mainUserQuery, List<Clause> clauses, ExtendedDismaxConfiguration config) {
        // The first parse uses the unchanged query. Its shape decides whether explicit ANDs need
        // to be added at all.
        Query query = super.parseOriginalQuery(up, mainUserQuery, clauses, config); // Don't change anything in beginning

        List<DticClause> dticClauses = new ArrayList<DticClause>();
        for (Clause clause : clauses) {
            dticClauses.add(new DticClause(clause));
        }

        // If a sub query exists or lower or uppercase boolean operators exist, try to explicitly add ANDs
        if (query instanceof BooleanQuery) {
            // Only a BooleanQuery can hold a nested subquery. The clause list is passed in so the
            // two counts can be compared.
            boolean subQueriesExist = containsSubQuery((BooleanQuery) query, dticClauses);
            boolean hasBooleanOperators = hasBooleanOperatorsNotAndOrTo(dticClauses, dticConfig.lowercaseOperators());

            if (subQueriesExist || hasBooleanOperators) {
                int clauseCount = dticClauses.size();
                // addExplicitAnds only ever inserts clauses and never removes any, so the list can
                // only grow.
                dticClauses = addExplicitAnds(dticClauses, dticConfig.lowercaseOperators(), subQueriesExist, hasBooleanOperators);
                
                // Only recreate query if something has changed
                if (dticClauses.size() > clauseCount) {
                    String newUserQuery = createQueryFromClauses(dticClauses);
                    // This unchecked cast works because every DticClause is a Clause. The
                    // constructor has already copied the values into the parent's fields, so the
                    // parent parser reads them correctly.
                    clauses = (List<Clause>) (List<?>) dticClauses;
                    // Re-parse the rebuilt string, for example "(a b c)" rebuilt as "(a AND b AND
                    // c) ".
                    query = super.parseOriginalQuery(up, newUserQuery, clauses, config);
                }
            }
        }

        return query;
    }

    /**
     * Create a new userQuery with the explicit ANDs included
     */
    private String createQueryFromClauses(List<DticClause> dticClauses) {
        StringBuilder stringBuilder = new StringBuilder();

        for (DticClause clause : dticClauses) {
            // Each raw token is followed by one space, so the result always ends with a trailing
            // space.
            stringBuilder.append(clause.raw).append(" ");
        }
        return stringBuilder.toString();
    }

    /**
     * Add extra DticClauses with raw-field="AND" to the list of dticClauses where this could make sense. Note the algorithm
     * may not be perfect, but it should be usable. The goal is that if only a single query is contained in a query
     * string separated by spaces, this should be regarded as a valid conjunctive query (i.e. all terms must be present)
     *
     * @param subQueriesExist If sub queries exist, add explicit ANDs between terms if not already present
     * @param hasBooleanOperators whether boolean operators exist
     */
    private List<DticClause> addExplicitAnds(List<DticClause> dticClauses, boolean lowercaseOperators, boolean subQueriesExist, boolean hasBooleanOperators) {
        // This starts as true so that no AND is ever placed before the first clause.
        boolean precedingClauseIsBoolean = true;
        boolean isPhrase = false;
        boolean isSubQuery = false;
        boolean isSubQueryStart = false;

        // If only sub queries exist (no boolean operators), only add explicit ANDs inside
        // sub queries (i.e. only between query terms)
        boolean onlySubQuery = subQueriesExist && !hasBooleanOperators;

        List<DticClause> newClauses = new ArrayList<DticClause>();

        for (DticClause clause : dticClauses) {
            // Matches a value that starts with a quote, optionally after one "(", for example
            // ("foo. Phrase state then lasts until a clause's raw form ends with a quote.
            if (StringEscapeUtils.unescapeJava(clause.val).matches("^\\(?\"+.*")) {
                isPhrase = true;
            }

            // One or more leading "(" opens a subquery. isSubQueryStart holds only for this one
            // clause.
            if (StringEscapeUtils.unescapeJava(clause.val).matches("^\\(+.*")) {
                isSubQuery = true;
                isSubQueryStart = true;
            }

            // Can add ANDs in subqueries when only a subquery exists or when boolean operators exist
            if ((isSubQuery && onlySubQuery) || hasBooleanOperators) {
                if (clauseIsBoolean(clause, lowercaseOperators, true)) {
                    precedingClauseIsBoolean = true;
                } else {
                    // Make sure no implicits in the beginning of subqueries and between non-boolean queries
                    // Note: the AND could potentially be inserted inside a fuzzy search or similar and 
                    // create an error.
                    if (!precedingClauseIsBoolean && !isPhrase && !clause.raw.equals(")") && 
                            ((onlySubQuery && !isSubQueryStart) || !onlySubQuery)) {
                        DticClause booleanClause = new DticClause();
                        booleanClause.val = "AND";
                        booleanClause.raw = "AND";
                        newClauses.add(booleanClause);
                    }
                    precedingClauseIsBoolean = false;
                }
            }

            // The end of a phrase or subquery is checked after any insertion, so the closing
            // clause still counts as inside.
            if (clause.raw.endsWith("\"") || clause.raw.endsWith("\")")) {
                isPhrase = false;
            }

            if (clause.raw.endsWith(")") || clause.raw.endsWith("\")")) {
                isSubQuery = false;
            }

            isSubQueryStart = false;

            newClauses.add(clause);
        }

        return newClauses;
    }

    private boolean hasBooleanOperatorsNotAndOrTo(List<DticClause> dticClauses, boolean lowercaseOperators) {
        for (DticClause clause : dticClauses) {
            // AND and TO are excluded here because withAndOrTo is false. Clauses with special
            // syntax never count.
            if (clauseIsBoolean(clause, lowercaseOperators, false) && !clause.hasSpecialSyntax) {
                return true;
            }
        }
        return false;
    }

    private boolean containsSubQuery(BooleanQuery query, List<DticClause> dticClauses) {
        // Fewer top-level clauses than user clauses means some clauses were grouped, for example
        // in parentheses. Only then is a nested BooleanQuery looked for.
        if (query.clauses().size() < dticClauses.size()) {
            for (BooleanClause booleanClause : query.clauses()) {
                if (booleanClause.getQuery() instanceof BooleanQuery) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the clause is a boolean operator - the lowercaseOperators setting is taken as argument
     */
    private boolean clauseIsBoolean(DticClause clause, boolean lowercaseOperators, boolean withAndOrTo) {
        // A + or - prefix counts as an operator, so no AND is put in front of it.
        if (clause.must == '+')
            return true;

        if (clause.must == '-')
            return true;

        if (clause.isBareWord()) {
            String s = clause.val;
            // Matching is case sensitive. Lowercase forms count only when lowercaseOperators is
            // set.
            if ("OR".equals(s) || "NOT".equals(s))
                return true;

            if (lowercaseOperators) {
                if ("or".equals(s) || "not".equals(s)) {
                    return true;
                }
            }

            if (withAndOrTo) {
                // TO is included so that no AND gets inserted inside a range such as [a TO b].
                if ("AND".equals(s) || (lowercaseOperators && "and".equals(s)) || "TO".equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Alternative to Clause that maintains the original query string - which is necessary for creating a new query
     *
     */
    protected static class DticClause extends Clause {

        /**
         * These fields hide the parent's fields of the same names. The copy constructor fills them
         * by name through reflection.
         */
        protected String field;
        protected String rawField;
        protected boolean isPhrase;
        protected boolean hasWhitespace;
        protected boolean hasSpecialSyntax;
        protected boolean syntaxError;
        protected char must; // + or -
        protected String val;
        protected String raw;

        /**
         * must is 0 when the clause has no + or - prefix.
         */
        boolean isBareWord() {
            return must == 0 && !isPhrase;
        }

        public DticClause() {
        }

        /**
         * Copies each field declared on the clause's runtime class into the field of the same name
         * here. A name with no counterpart is logged and skipped.
         */
        public DticClause(Clause clause) {
            for (Field field : clause.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                try {
                    this.getClass().getDeclaredField(field.getName()).set(this, field.get(clause));
                } catch (IllegalAccessException ex) {
                    log.warn("Could not access field", ex);
                } catch (NoSuchFieldException ex) {
                    log.warn("", ex);
                }
            }
            
            // Copy the values to the parent's fields
            super.field = field;
            // Parent code reads its own fields, not the hiding ones here, so every value is copied
            // up as well.
            super.rawField = rawField;
            super.isPhrase = isPhrase;
            super.hasWhitespace = hasWhitespace;
            super.hasSpecialSyntax = hasSpecialSyntax;
            super.syntaxError = syntaxError;
            super.must = must;
            super.val = val;
            super.raw = raw;
        }
    }

    /**
     * Exposes the lowercaseOperators setting of the parent configuration
     *
     */
    private class DticExtendedDismaxConfiguration extends ExtendedDismaxConfiguration {

        public DticExtendedDismaxConfiguration(SolrParams localParams, SolrParams params, SolrQueryRequest req) {
            super(localParams, params, req);
        }

        /**
         * Reads the protected lowercaseOperators field so the outer parser can use it.
         */
        protected boolean lowercaseOperators() {
            return this.lowercaseOperators;
        }
    }
}
