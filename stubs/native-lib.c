/* Stand-in for the SDK native library native-lib (not in this tree): empty; see README.md. */
