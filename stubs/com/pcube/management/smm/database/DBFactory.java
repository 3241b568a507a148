/*
 * Stand-in for the subscriber manager's database factory, which is not available here: it hands
 * out the one in-memory DataRepository of this process.
 */
package com.pcube.management.smm.database;

public class DBFactory
{
    private static final DataRepository repository = new DataRepository();

    public static DataRepository getDataRepository()
    {
        return repository;
    }
}
