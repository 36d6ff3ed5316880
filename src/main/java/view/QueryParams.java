package view;

/**
 * The parameters of a query that a tagged server operation answers. The operations only hold and
 * print them.
 */
public final class QueryParams {
}
