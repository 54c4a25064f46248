/*
 * Turns domain objects into resource objects and gathers them into a ResourceCollection, either
 * whole or as one page. Subclasses supply the per-item conversion in toResource and the
 * collection's accept types. Each toResources overload first builds an empty collection sized for
 * its output, then appends toResource of each element in input order. The paged variants default
 * start to 0 and limit to getDefaultLimit, trim the page through calculatePageSize, and record
 * start, limit and total size in the collection.
 */
package com.ralnoro.dm.common.rest;

import com.ralnoro.commons.rest.links.Links;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.util.Assert;

public abstract class AbstractResourceAssembler<T, D extends AbstractResource>
{
	/**
	 * Resource class created reflectively by instantiateResource; the constructor rejects null.
	 */
	private final Class<D> _resourceType;

	public AbstractResourceAssembler(Class<D> resourceType)
	{
		Assert.notNull(resourceType);
		_resourceType = resourceType;
	}

	public abstract D toResource(T object);

	public ResourceCollection<D> toResources(List<? extends T> all)
	{
		Assert.notNull(all);

		ResourceCollection<D> ret = createResourceCollection(all.size());

		for (T obj : all)
			ret.addItem(toResource(obj));

		return ret;
	}

	public ResourceCollection<D> toResources(T[] all)
	{
		Assert.notNull(all);

		ResourceCollection<D> ret = createResourceCollection(all.length);
		for (T obj : all)
			ret.addItem(toResource(obj));

		return ret;
	}

	protected ResourceCollection<D> createResourceCollection(int size)
	{
		List<D> items = new ArrayList<D>(size);

		ResourceCollection<D> rc = new ResourceCollection<D>(items);

		// The accept value comes from the subclass's getCollectionAccepts, formatted by
		// ResourceCollection.accepts.
		rc.setAccept(ResourceCollection.accepts(getCollectionAccepts()));
		return rc;
	}

	public ResourceCollection<D> toResources(List<? extends T> all, Integer start, Integer limit)
	{
		Assert.notNull(all);

		if (start == null)
			start = 0;

		if (limit == null)
			limit = getDefaultLimit();

		int totalSize = all.size();
		int pageSize = calculatePageSize(totalSize, start, limit);

		ResourceCollection<D> ret = createResourceCollection(totalSize, start.intValue(), limit.intValue(), pageSize);

		// pageSize never exceeds totalSize minus start, so the index stays inside the list; for 25
		// items, start 20 and limit 10, pageSize is 5 and indexes 20 to 24 are read.
		for (int i = start; i < start + pageSize; i++)
		{
			T object = all.get(i);
			ret.addItem(toResource(object));
		}
		return ret;
	}

	public ResourceCollection<D> toResources(T[] all, Integer start, Integer limit)
	{
		Assert.notNull(all);

		if (start == null)
			start = 0;

		if (limit == null)
			limit = getDefaultLimit();

		int totalSize = all.length;
		int pageSize = calculatePageSize(totalSize, start, limit);

		ResourceCollection<D> ret = createResourceCollection(totalSize, start.intValue(), limit.intValue(), pageSize);

		for (int i = start; i < start + pageSize; i++)
		{
			T object = all[i];
			ret.addItem(toResource(object));
		}
		return ret;
	}

	/**
	 * A negative start or limit throws IllegalArgumentException, and a start at or past the end
	 * gives 0. With total 25 and start 20, limit 10 gives min(10, 5) = 5, and limit 0 also gives
	 * all 5 remaining.
	 */
	protected int calculatePageSize(int totalSize, int start, int limit)
	{
		if (start < 0)
			throw new IllegalArgumentException("Start cannot be less than 0: " + start);

		if (limit < 0)
			throw new IllegalArgumentException("Limit cannot be less than 0: " + limit);

		int maxPageSize = totalSize - start;

		if (maxPageSize <= 0)
			return 0;

		// If the limit is zero, that request means it will show the largest
		// possible result set.
		return limit == 0 ? maxPageSize : Math.min(limit, maxPageSize);
	}

	protected Integer getDefaultLimit()
	{
		return 10;
	}

	/**
	 * The limit is stored as requested rather than as pageSize, alongside start, total and a fresh
	 * empty Links.
	 */
	protected ResourceCollection<D> createResourceCollection(int totalSize, int start, int limit, int pageSize)
	{
		List<D> items = new ArrayList<D>(pageSize);
		String accept = ResourceCollection.accepts(getCollectionAccepts());
		
		ResourceCollection<D> rc = new ResourceCollection<D>(items, Long.valueOf(start), Integer.valueOf(limit), Long.valueOf(totalSize), new Links(), accept);
		
		return rc;
	}

	protected abstract String[] getCollectionAccepts();

	/**
	 * Creates a new instance of the configured resource type through BeanUtils, which needs a
	 * usable no-argument constructor.
	 */
	protected D instantiateResource(T object)
	{
		return BeanUtils.instantiateClass(_resourceType);
	}
}
