/*
 * Maps a VK API error object. When the mapper has root unwrapping enabled, @JsonRootName takes the
 * object from under an "error" key. Every field, the error code included, is a String or a list,
 * and the field names match the JSON keys with their underscores, so renaming a field breaks the
 * binding unless the new name is annotated.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk.mapping;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

@JsonRootName("error")
public class VKError {
	private String error_code;
	private String error_msg;
	/**
	 * Bound element by element to VKRequestParams, and left null when the key is absent.
	 */
	private List<VKRequestParams> request_params;
	private String captcha_sid;
	private String captcha_img;
	private String need_validation;
	private String requeteURI;

	public String getError_code() {
		return error_code;
	}

	public void setError_code(String error_code) {
		this.error_code = error_code;
	}

	public String getError_msg() {
		return error_msg;
	}

	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}

	public List<VKRequestParams> getRequest_params() {
		return request_params;
	}

	public void setRequest_params(List<VKRequestParams> request_params) {
		this.request_params = request_params;
	}

	public String getCaptcha_sid() {
		return captcha_sid;
	}

	public void setCaptcha_sid(String captcha_sid) {
		this.captcha_sid = captcha_sid;
	}

	public String getCaptcha_img() {
		return captcha_img;
	}

	public void setCaptcha_img(String captcha_img) {
		this.captcha_img = captcha_img;
	}

	public String getNeed_validation() {
		return need_validation;
	}

	public void setNeed_validation(String need_validation) {
		this.need_validation = need_validation;
	}

	public String getRequeteURI() {
		return requeteURI;
	}

	public void setRequeteURI(String requeteURI) {
		this.requeteURI = requeteURI;
	}
}
