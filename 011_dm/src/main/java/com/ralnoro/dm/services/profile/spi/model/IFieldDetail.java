package com.ralnoro.dm.services.profile.spi.model;

/**
 * The profile results of one field of a table.
 */
public interface IFieldDetail
{
}
