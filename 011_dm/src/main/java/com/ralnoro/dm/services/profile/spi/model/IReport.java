package com.ralnoro.dm.services.profile.spi.model;

/**
 * One version (run) of the report of a profile job.
 */
public interface IReport
{
}
