/*
 * Holds the class and package name of one activity, both mutable.
 */
package com.galtator.system_api_client.bean

data class TopActivityInfo(var className: String, var pkgName: String)
