package com.brineren.confluence.workflow.esignatures.ao;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Selects the signing token records of one user, by user key. A null user key selects nothing.
 */
@Data
@NoArgsConstructor
public class SigningRecordDeleteCriteria {
    private String userKey;
}
