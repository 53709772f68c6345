/*
 * Callbacks a data source uses to signal query start, success, failure.
 */
package com.prilevel.aroundme.database;

import java.io.Serializable;

public interface DatabaseInterface extends Serializable {
    void beginQuery();
    void databaseUpdated();
    void databaseQueryError();
}
