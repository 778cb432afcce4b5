// Stand-in for SAL's work done with a JDBC connection inside a transaction.
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;

public interface ConnectionCallback<A> {
    A execute(Connection connection);
}
