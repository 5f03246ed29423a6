package net.torlavio;

/**
 * Held by GenericSQLRetrieverThread as a field type only.
 */
public class RetrieverMapper
{
}
