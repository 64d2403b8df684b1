// Stand-in for the transport runtime's CCT backend factory, which no registry here serves: a class
// with the no-arg constructor that the backend registry creates it by.
package com.google.android.datatransport.cct

/**
 * This stub is an empty class, unlike the runtime's CctBackendFactory, which implements
 * BackendFactory.
 */
class CctBackendFactory
