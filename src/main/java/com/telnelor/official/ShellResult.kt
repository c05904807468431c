/*
 * Bundles an integer code with text output into one value.
 */
package com.telnelor.official

/**
 * Equality and copy cover both fields, as generated for data classes.
 */
data class ShellResult(val code: Int, val out: String)
