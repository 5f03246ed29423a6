/*
 * Stand-in for uk.ac.starlink.ast.AstObject, from Starlink's JNIAST, a native
 * library that no registry serves. Written from its callers here.
 */
package uk.ac.starlink.ast;

/**
 * Base of the AST objects.
 */
public class AstObject
{
}
