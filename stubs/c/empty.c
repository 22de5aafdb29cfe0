/*
 * Stand-in for the image pipeline's native libraries (served only as Android builds): the build
 * makes libimagepipeline.so, libnative-filters.so and libnative-imagetranscoder.so from this
 * empty file, so that loading them by name works.
 */
