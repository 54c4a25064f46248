package com.ralnoro.dm.common.rest;

import com.ralnoro.commons.rest.links.Links;

import java.util.List;

/**
 * A REST resource holding a list of resources, with the paging values of the page it shows and
 * the media types the collection accepts.
 * 
 * @param <D> the type of the resources in the collection
 */
public class ResourceCollection<D>
{
	private final List<D> _items;
	private Long _start;
	private Integer _limit;
	private Long _count;
	private Links _links;
	private String _accept;

	/**
	 * A collection that is not paged.
	 * 
	 * @param items the list that holds the items
	 */
	public ResourceCollection(List<D> items)
	{
		// Start, limit, count, links and accept stay null.
		_items = items;
	}

	/**
	 * A page of a larger collection.
	 * 
	 * @param items the list that holds the items of the page
	 * @param start the index of the first item of the page
	 * @param limit the largest number of items of a page
	 * @param count the number of items of the whole collection
	 * @param links the links of the collection
	 * @param accept the media types the collection accepts
	 */
	public ResourceCollection(List<D> items, Long start, Integer limit, Long count, Links links, String accept)
	{
		// The list is kept, not copied; addItem writes into it, so it must be modifiable.
		_items = items;
		_start = start;
		_limit = limit;
		_count = count;
		_links = links;
		_accept = accept;
	}

	/**
	 * Joins media types into one value, as in an HTTP Accept header.
	 * 
	 * @param mediaTypes the media types, may be null
	 * @return the media types separated by ", ", or null if there are none
	 */
	public static String accepts(String[] mediaTypes)
	{
		// Null or no types give null, not an empty string.
		if (mediaTypes == null || mediaTypes.length == 0)
			return null;
		// e.g. {"application/json", "text/xml"} gives "application/json, text/xml".
		return String.join(", ", mediaTypes);
	}

	public void addItem(D item)
	{
		_items.add(item);
	}

	public List<D> getItems()
	{
		// Returns the live list; changes to it show in the collection.
		return _items;
	}

	public Long getStart()
	{
		return _start;
	}

	public Integer getLimit()
	{
		return _limit;
	}

	public Long getCount()
	{
		return _count;
	}

	public Links getLinks()
	{
		return _links;
	}

	public String getAccept()
	{
		return _accept;
	}

	public void setAccept(String accept)
	{
		_accept = accept;
	}
}
