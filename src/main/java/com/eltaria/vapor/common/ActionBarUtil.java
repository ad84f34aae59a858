/*
 * Declares an empty class with no members.
 */
package com.eltaria.vapor.common;

public class ActionBarUtil {
}
