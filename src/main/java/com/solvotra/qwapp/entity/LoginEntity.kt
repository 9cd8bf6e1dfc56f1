/*
 * Response of login, loginForAccount and loginForThree; user_data may be null.
 */
package com.solvotra.qwapp.entity

data class LoginEntity(val user_data: User?)
