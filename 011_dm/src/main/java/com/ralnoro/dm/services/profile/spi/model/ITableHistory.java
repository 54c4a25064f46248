package com.ralnoro.dm.services.profile.spi.model;

/**
 * The versions of one table across the report versions of a profile job.
 */
public interface ITableHistory
{
}
