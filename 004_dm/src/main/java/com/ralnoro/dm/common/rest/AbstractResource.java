package com.ralnoro.dm.common.rest;

/**
 * Base type of the REST resources that an {@link AbstractResourceAssembler} builds from model
 * objects. A resource class needs a no-argument constructor.
 */
public abstract class AbstractResource
{
}
