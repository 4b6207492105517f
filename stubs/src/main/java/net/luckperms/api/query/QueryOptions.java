// Stand-in for LuckPerms (see README.md): the options of a permission query; only the non-contextual one exists.
package net.luckperms.api.query;

public final class QueryOptions {

    private static final QueryOptions NON_CONTEXTUAL = new QueryOptions();

    private QueryOptions() {
    }

    public static QueryOptions nonContextual() {
        return NON_CONTEXTUAL;
    }
}
