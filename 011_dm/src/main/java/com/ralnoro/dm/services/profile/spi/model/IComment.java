package com.ralnoro.dm.services.profile.spi.model;

/**
 * A comment on a profile job.
 */
public interface IComment
{
}
