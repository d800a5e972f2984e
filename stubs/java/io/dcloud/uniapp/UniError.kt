// Stand-in for the uni-app x host runtime's error types io.dcloud.uniapp.IUniError / UniError (the host is not
// to be had): a subject, a code and a message.
package io.dcloud.uniapp

interface IUniError {
    val errSubject: String
    val errCode: Number
    val errMsg: String
}

open class UniError : IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""
}
