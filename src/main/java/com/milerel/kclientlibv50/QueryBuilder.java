package com.milerel.kclientlibv50;

/**
 * Builds the clauses of a data query from a field's where, order and query properties.
 */
public class QueryBuilder {
    FormActivity form;

    public QueryBuilder(FormActivity form) {
        this.form = form;
    }

    /**
     * The evaluated expression. queryRef is left as it is; the column arguments serve column
     * references, which these expressions don't have.
     */
    public String buildClause(String expression, TempVars vars, int line, int column, StringRef queryRef, boolean quoteNames, boolean noLock,
                              String tablePrefix, String[] columnNames, int columnCount, String[] tableNames, int tableCount) {
        // Only expression and vars are used; the other arguments have no effect here.
        return form.CalculaExpressaoStr(expression, vars);
    }

    /**
     * A clause of version 2.4: SQL text in which [V<n>] and [L<n>] stand for variables.
     */
    public String buildLegacyClause(String text, StringRef queryRef, boolean quoteNames, boolean noLock, String tablePrefix, TempVars vars) {
        // [L<n>] are resolved from the form's own variables first, then [V<n>] from vars, which
        // must not be null. With V4 = "given", NAME = '[v4]' becomes NAME = 'given'.
        String local = StringResolver.replace(text, 'L', form.variables, form.stringVariables);
        return StringResolver.replace(local, 'V', vars.variaveisProject, vars.variaveisStringProject);
    }
}
