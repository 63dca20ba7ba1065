/*
 * First builder step for S3 sources, carrying total size and name. Each choice records the S3
 * variant in the inherited s3Type field. It then returns a facade of the matching kind, made from
 * this one by an inherited helper, so later setters fit that variant.
 */
package it.sellatec.ellips.capi.datahandlers.builders;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

public class S3ChooserDataHandlerBuilderFacade extends BaseDataHandlerBuilderFacade {

	public GenericS3DataHandlerBuilderFacade setGeneric(){
		s3Type = DataHandler.S3_TYPE.GENERIC;
		return getNewGenericS3FacadeFrom(this);
	}
	public AmazonS3DataHandlerBuilderFacade setAmazon(){
		s3Type = DataHandler.S3_TYPE.AMAZON;
		return getNewAmazonS3FacadeFrom(this);
	}
	public ArubaCloudDataHandlerBuilderFacade setArubaCloud(){
		s3Type = DataHandler.S3_TYPE.ARUBA;
		return getNewArubaCloudFacadeFrom(this);
	}

	/**
	 * The cast relies on the parent setter returning this object; otherwise it raises
	 * ClassCastException.
	 */
	@Override
	public S3ChooserDataHandlerBuilderFacade setTotalSize(Long totalSize) {
		return (S3ChooserDataHandlerBuilderFacade) super.setTotalSize(totalSize);
	}

	@Override
	public S3ChooserDataHandlerBuilderFacade setName(String name) {
		return (S3ChooserDataHandlerBuilderFacade) super.setName(name);
	}
}
