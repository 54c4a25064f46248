package com.ralnoro.dm.services.profile.spi.model;

/**
 * The profile results of one table in one report version.
 */
public interface ITable
{
}
