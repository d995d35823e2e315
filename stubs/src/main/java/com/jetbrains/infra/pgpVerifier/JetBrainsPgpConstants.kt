// Stand-in for the constants of the outside library com.jetbrains.infra.pgpVerifier (no registry serves it).
// The master key here is one made for this project; its signing half lies with the test data
// (src/test/resources/pgp/master.sec.asc), so that KEYS files for test and local runs can be certified.
package com.jetbrains.infra.pgpVerifier

object JetBrainsPgpConstants {
    const val JETBRAINS_DOWNLOADS_PGP_MASTER_PUBLIC_KEY = """
-----BEGIN PGP PUBLIC KEY BLOCK-----

mDMEayUrbBYJKwYBBAHaRw8BAQdANFZgVIYuVUjFF+2KjJHjojvVChUkaiI4HmAc
9ZIPJfK0OWpldGJyYWluc2QgZG93bmxvYWRzIG1hc3RlciBrZXkgKHByb2plY3Qt
bWFkZSwgZm9yIHRlc3RzKYiQBBMWCAA4FiEEfqVLCHUFslmUnw/sZSOrSvoTKOAF
AmslK2wCGwMFCwkIBwIGFQoJCAsCBBYCAwECHgECF4AACgkQZSOrSvoTKODaKgD/
QSXk6/3usCwW5cLl7OTH6J0XAQA2tIec1R4n0r6SVCIA/03Ja2b1Fm+axWV9sLeJ
WKXMfvYAQaSDHfznZIoIgLwJ
=9QZb
-----END PGP PUBLIC KEY BLOCK-----

"""
}
