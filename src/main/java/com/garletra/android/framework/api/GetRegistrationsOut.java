/*
 * Gson reply listing registrations, each an origin with the user names registered under it; both
 * lists start empty so entries can be added without null checks.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class GetRegistrationsOut {

	public static class RegistrationType {

		@Expose
        public List<String> Users;

		@Expose
        public String Origin;

        public RegistrationType() {
            this.Users = new ArrayList<String>();
        }
    }

	@Expose
    public List<RegistrationType> Registrations;

    public GetRegistrationsOut() {
        this.Registrations = new ArrayList<RegistrationType>();
    }
}
