// Stand-in for the uni-app x host's uni.showLoading options type (module DCloudUniPrompt; the host is not to be
// had): the title and whether a mask blocks touches.
package uts.sdk.modules.DCloudUniPrompt

open class ShowLoadingOptions(open var title: String, open var mask: Boolean? = null)
