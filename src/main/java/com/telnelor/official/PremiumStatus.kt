/*
 * Three outcomes of a cloud premium check, separating a rejection from a failed fetch.
 */
package com.telnelor.official

enum class PremiumStatus {
    VALID,        // cloud lists this username on this device
    INVALID,      // this username/device combo is NOT authorized
    UNREACHABLE   // couldn't reach the cloud DB
}
