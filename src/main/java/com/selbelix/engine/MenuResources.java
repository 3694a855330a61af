/*
 * Holds two menu resource ids, 2131623936 and 2131623937, consecutive in name order.
 */
package com.selbelix.engine;

/**
 * Menu resource ids.
 */
public final class MenuResources
{
	public static final int delete_selected = 2131623936;
	public static final int main = 2131623937;
}
