/*
 * Codes telling which step of a configuration update failed.
 */
package com.selbelix.engine.conf;

public enum ConfError {
	ConfErrorMalformedPlist,
	ConfErrorMalformedConfFile,
	ConfErrorNeedToUpdateCodebase,
	ConfErrorConfFileWrite,
	ConfErrorConfResourceWrite,
	ConfErrorWebConnectivity
}
