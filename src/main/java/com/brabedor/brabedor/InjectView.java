/*
 * Declares an empty package-private annotation with no members.
 */
package com.brabedor.brabedor;

@interface InjectView
{
}
