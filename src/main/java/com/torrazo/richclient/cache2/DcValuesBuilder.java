/*
 * A thin adapter over DcValues: parse stores the element text through setData and build returns
 * whatever getDcValues yields, so parse must be called before build.
 */
package com.torrazo.richclient.cache2;

/**
 * Builds one DC values object from a "dc_vals" element of the data view XML.
 */
public class DcValuesBuilder extends DcValues {

	public DcValuesBuilder() {
		super();
	}

	/**
	 * Set the "dc_vals" element to build from
	 * 
	 * @param element
	 *            the element's text
	 */
	public void parse(String element) {
		setData(element);
	}

	/**
	 * @return the DC values of the element given to parse, or null when the element is not
	 *         complete
	 */
	public com.torrazo.unipaas.management.data.DcValues build() {
		return getDcValues();
	}
}
