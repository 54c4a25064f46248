package com.ralnoro.dm.services.profile.spi.model;

/**
 * A profile job, as listed by the profile explorer.
 */
public interface IProfileObject
{
}
