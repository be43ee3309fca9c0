// Stand-in for the Zendesk CreateRequest: a new support ticket.
package com.zendesk.sdk.model.request;

import java.util.List;

/**
 * Only these fields; the Zendesk class also carries tags and attachments.
 */
public class CreateRequest {
    private String email;
    private String subject;
    private String description;
    private List<CustomField> customFields;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }
}
