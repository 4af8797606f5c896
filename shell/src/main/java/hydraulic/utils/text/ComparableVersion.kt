package hydraulic.utils.text

/**
 * A version string like `10.13` or `11.0.1` that compares numerically part by part (so `10.13` < `11.0.1` and `10.9` < `10.13`),
 * following Maven's version ordering rules for qualifiers.
 */
typealias ComparableVersion = org.apache.maven.artifact.versioning.ComparableVersion
