/*
 * Fluent builder step for S3 sources reached through a caller-supplied client builder. It stores
 * that builder and narrows the inherited setters' return type by casting, so a chain keeps this
 * type. Each cast relies on the parent setter returning this same object.
 */
package it.sellatec.ellips.capi.datahandlers.builders;

import com.amazonaws.services.s3.AmazonS3ClientBuilder;

public class GenericS3DataHandlerBuilderFacade extends S3DataHandlerBuilderFacade {

	/**
	 * Stores into the inherited genericS3ClientBuilder field without building or checking it, so
	 * null is accepted here.
	 */
	public GenericS3DataHandlerBuilderFacade setS3ClientBuilder(AmazonS3ClientBuilder genericS3ClientBuilder){ this.genericS3ClientBuilder = genericS3ClientBuilder; return this; }

	@Override
	public GenericS3DataHandlerBuilderFacade setTotalSize(Long totalSize) { return (GenericS3DataHandlerBuilderFacade) super.setTotalSize(totalSize); }

	@Override
	public GenericS3DataHandlerBuilderFacade setName(String name) { return (GenericS3DataHandlerBuilderFacade) super.setName(name); }

	@Override
	public GenericS3DataHandlerBuilderFacade setFilepath(String filepath) { return (GenericS3DataHandlerBuilderFacade) super.setFilepath(filepath); }

	@Override
	public GenericS3DataHandlerBuilderFacade setBucket(String bucket) { return (GenericS3DataHandlerBuilderFacade) super.setBucket(bucket); }
}
