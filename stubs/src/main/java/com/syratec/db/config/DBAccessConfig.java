// Stand-in for the maker's DB library: the type of the DB access configuration bean.
// The database settings themselves are those of F9DBAccess.
package com.syratec.db.config;

public class DBAccessConfig {
}
