// Stand-in for the maker's server framework: the state of a server's licence check.
package com.telnorio.t3simpleserver.license;

public class ServerLicenseStatus {
	public enum ValidateState {
		NOT_CHECKED, VALID, INVALID
	}

	private volatile ValidateState state = ValidateState.NOT_CHECKED;

	public void setValidateState(ValidateState state) {
		this.state = state;
	}

	public ValidateState getValidateState() {
		return state;
	}

	public boolean isLicenseChecked() {
		return state != ValidateState.NOT_CHECKED;
	}

	public boolean isValid() {
		return state == ValidateState.VALID;
	}
}
