package com.fenrerex.mediacentric.webcrawler.shodan.mapper;

/**
 * Interface that must be implemented by any mappers that converts HostSearch,
 * HostIP, etc to database objects and vice versa.
 * 
 * @param <T> the Shodan response type
 * @param <U> the database representation
 */
public interface IShodaMapper<T, U> {

	/**
	 * U is a single document or a list, as each implementation needs.
	 */
	public abstract U toDbObject(T obj);

	public abstract T fromDbObject(U dbObject);

}
