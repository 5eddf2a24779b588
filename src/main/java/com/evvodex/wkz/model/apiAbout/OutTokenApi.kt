/*
 * Declares an interface with no members, so it defines no endpoints.
 */
package com.evvodex.wkz.model.apiAbout

interface OutTokenApi
