/*
 * Names two payload formats, JSON and XML, as enum constants.
 */
package com.alnolin.android.api.core;

public enum ContentType
{
	JSON,
	XML
}
