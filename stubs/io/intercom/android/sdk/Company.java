// Stand-in for the Intercom Android SDK's io.intercom.android.sdk.Company: the builder members the app calls.
package io.intercom.android.sdk;

public class Company {
    private final String companyId;
    private final String name;

    private Company(Builder builder) {
        this.companyId = builder.companyId;
        this.name = builder.name;
    }

    public String getCompanyId() { return companyId; }

    public String getName() { return name; }

    public static class Builder {
        private String companyId;
        private String name;

        public Builder withCompanyId(String companyId) { this.companyId = companyId; return this; }

        public Builder withName(String name) { this.name = name; return this; }

        public Company build() { return new Company(this); }
    }
}
