/*
 * Builder step holding an S3 object's bucket and file path in inherited fields, with the common
 * setters narrowed by cast so chained calls keep these S3 setters.
 */
package it.sellatec.ellips.capi.datahandlers.builders;

public class S3DataHandlerBuilderFacade extends BaseDataHandlerBuilderFacade {

	public S3DataHandlerBuilderFacade setBucket(String s3Bucket){ this.s3Bucket = s3Bucket; return this; }
	public S3DataHandlerBuilderFacade setFilepath(String s3Filepath){ this.s3Filepath = s3Filepath; return this; }

	@Override
	public S3DataHandlerBuilderFacade setTotalSize(Long totalSize) { return (S3DataHandlerBuilderFacade) super.setTotalSize(totalSize); }

	@Override
	public S3DataHandlerBuilderFacade setName(String name) { return (S3DataHandlerBuilderFacade) super.setName(name); }
}
