/*
 * Turns a request kind from Api plus loose call arguments into a Retrofit Observable, and turns
 * request failures into text for the user. getHttpParams first folds the arguments into one
 * parameter map and takes the reserved URL_PATH_ID entry out as a path segment. It then picks the
 * ApiService call by Api value, adding page numbers, fixed fields or a JSON string from
 * toRequestBody as each endpoint needs. parseErrorMessage handles the error side, mapping an
 * exception to a server message or a fixed text. The Activity is kept only when the Activity or
 * Fragment constructor is used.
 */
package com.solvotra.qwapp.network

import android.app.Activity
import android.text.TextUtils
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.solvotra.qwapp.AppApplication
import com.solvotra.qwapp.tools.getIMEI
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.utils._Base64
import com.zhusx.core.utils._Encryptions
import com.zhusx.core.utils._Strings
import java.io.File
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import rx.Observable

open class LoadData<T> : BaseRetrofitLoadData<Api, T> {
    private var activity: Activity? = null

    constructor(api: Api?) : super(api)
    constructor(api: Api?, activity: Activity?) : super(api, activity) {
        this.activity = activity
    }

    constructor(api: Api?, fragment: Fragment) : super(api, fragment) {
        // fragment.activity is null while the Fragment is not attached, so the stored Activity can
        // be null here.
        this.activity = fragment.activity
    }

    /**
     * Builds the map in argument order, so a later Pair with the same key replaces an earlier
     * value. Example: o = [mutableMapOf("a" to 1), "b" to 2, arrayOf("a" to 3, "c" to null)] gives
     * {a=3, b=2}. The map at index 0 is copied and the Pair adds b. The array's a then overwrites
     * 1, and c is dropped for its null value.
     */
    override fun getHttpParams(api: Api, o: Array<Any>): Observable<IHttpResult<T>> {
        val _parms = mutableMapOf<String, Any>()
        for ((index, arg) in o.withIndex()) {
            // Only the first argument may supply a whole map. A map in any later position is
            // ignored, as is any argument that is neither a Pair nor an Array.
            if (index == 0) {
                if (arg is MutableMap<*, *>) {
                    _parms.putAll(arg as Map<String, Any>)
                }
            }
            if (arg is Pair<*, *>) {
                val key = "${arg.first}"
                if (arg.second != null) {
                    _parms.put(key, arg.second!!)
                }
            } else if (arg is Array<*>) {
                for (i in arg) {
                    if (i is Pair<*, *>) {
                        val key = "${i.first}"
                        if (i.second != null) {
                            _parms.put(key, i.second!!)
                        }
                    }
                }
            }
        }

        // The URL_PATH_ID entry is removed so it is not also sent as a field. Without it,
        // endpoints that take a path get the literal text "null".
        var path = "null"
        if (_parms.containsKey(URL_PATH_ID)) {
            path = _Strings.valueOf(_parms.remove(URL_PATH_ID))
        }

        // The branches return differently typed Observables, hence the unchecked cast at the end.
        // Api values not listed fall to the else branch and throw NullPointerException.
        return when (api) {
            Api.Token -> {
                // device id: AES encrypted, hex encoded, then Base64 encoded
                val uuid = getIMEI(AppApplication.app)
                _parms["uuid"] = _Base64.encode(
                    _Encryptions.encodeHex(_Encryptions.Symmetry.AES_ECB_PKCS5, "YOUR_AES_KEY_HEX", uuid).toByteArray()
                )
                Retrofits.createApi(ApiService::class.java).getToken(_parms)
            }

            Api.Sign -> Retrofits.createApi(ApiService::class.java).sign()
            Api.SignInfo -> Retrofits.createApi(ApiService::class.java).userSign()
            Api.SignTask -> Retrofits.createApi(ApiService::class.java).userPointTask()

            Api.Home -> Retrofits.createApi(ApiService::class.java).getHome()
            Api.Home0 -> Retrofits.createApi(ApiService::class.java).getHome0()

            Api.AdsWithId -> Retrofits.createApi(ApiService::class.java).getADsForId(path)
            Api.Search -> {
                // Paged lists send the value of _getNextPage() as "page" alongside the caller's
                // fields.
                _parms.put("page", _getNextPage())
                Retrofits.createApi(ApiService::class.java).search(path, _parms)
            }
            //分类
            Api.CategoryHome -> Retrofits.createApi(ApiService::class.java).getCategory(path)
            Api.CategoryForId -> Retrofits.createApi(ApiService::class.java).getCategoryForId(path)
            Api.CategoryForFilter -> {
                _parms.put("page", _getNextPage())
                Retrofits.createApi(ApiService::class.java).getCategoryForFilter(path, _parms)
            }

            //商品
            Api.CategoryForGoods -> {
                _parms.put("page", _getNextPage())
                Retrofits.createApi(ApiService::class.java).getCategoryForGoods(path, _parms)
            }
            Api.GoodsDetail -> Retrofits.createApi(ApiService::class.java).getGoodsDetail(path)
            //购物车
            Api.AddCart -> Retrofits.createApi(ApiService::class.java).addCart(toRequestBody(_parms))
            Api.CartList -> Retrofits.createApi(ApiService::class.java).getCarts()
            // Calls wrapped in toRequestBody get the whole map as one JSON string of string
            // values. Calls such as PreConfirmOrder or GoodsCollect pass the map itself.
            Api.CheckCart -> Retrofits.createApi(ApiService::class.java).cartCheck(toRequestBody(_parms))
            Api.ModifyCartNum -> Retrofits.createApi(ApiService::class.java).cartModify(toRequestBody(_parms))
            Api.DelCart -> Retrofits.createApi(ApiService::class.java).cartDel(toRequestBody(_parms))

            Api.PreConfirmOrder -> Retrofits.createApi(ApiService::class.java).getConfirmOrder(_parms)
            Api.ConfirmOrder -> Retrofits.createApi(ApiService::class.java).confirmOrder(toRequestBody(_parms))
            Api.OrderBought -> Retrofits.createApi(ApiService::class.java).getOrderBought(path)
            Api.OrderRePay -> Retrofits.createApi(ApiService::class.java).orderRePay(toRequestBody(_parms))

            Api.UserHome -> Retrofits.createApi(ApiService::class.java).getUser()
            Api.GetCoupon -> Retrofits.createApi(ApiService::class.java).getBonus(toRequestBody(_parms))

            Api.GoodsCollect -> Retrofits.createApi(ApiService::class.java).goodsCollect(_parms)
            Api.GoodsCollectBatch -> Retrofits.createApi(ApiService::class.java).goodsCollectBatch(toRequestBody(_parms))

            Api.CollectList -> {
                _parms.put("page", _getNextPage())
                Retrofits.createApi(ApiService::class.java).collectList(_parms)
            }
            Api.CommentList -> {
                _parms.put("page", _getNextPage())
                Retrofits.createApi(ApiService::class.java).commentList(_parms)
            }

            Api.CouponForType -> Retrofits.createApi(ApiService::class.java).bonusForType(path)

            Api.OrderList -> {
                _parms.put("page", _getNextPage())
                Retrofits.createApi(ApiService::class.java).orderList(_parms)
            }

            Api.AddAddress -> Retrofits.createApi(ApiService::class.java).addAddress(toRequestBody(_parms))
            Api.AddressList -> Retrofits.createApi(ApiService::class.java).addressList()
            Api.AddressDetail -> Retrofits.createApi(ApiService::class.java).getAddressForId(path)
            Api.UpdateAddress -> Retrofits.createApi(ApiService::class.java).updateAddress(toRequestBody(_parms))
            Api.DelAddress -> Retrofits.createApi(ApiService::class.java).delAddress(path)

            Api.LoginForPhone -> Retrofits.createApi(ApiService::class.java).login(toRequestBody(_parms))
            Api.LoginForAccount -> Retrofits.createApi(ApiService::class.java).loginForAccount(toRequestBody(_parms))
            Api.SendSMSCode -> Retrofits.createApi(ApiService::class.java).sendSms(toRequestBody(_parms))
            Api.DelAccount -> Retrofits.createApi(ApiService::class.java).delAccount()
            Api.Logout -> Retrofits.createApi(ApiService::class.java).logout()
            Api.VerifyCode -> Retrofits.createApi(ApiService::class.java).verifyCode(toRequestBody(_parms))
            Api.FeedBack -> Retrofits.createApi(ApiService::class.java).feedBack(path, toRequestBody(_parms))

            Api.BindPhone -> Retrofits.createApi(ApiService::class.java).bindPhone(toRequestBody(_parms))

            Api.UserInfo -> Retrofits.createApi(ApiService::class.java).getUserInfo()
            Api.Protocol -> Retrofits.createApi(ApiService::class.java).getProtocol(path)
            Api.UpdateUserInfo -> Retrofits.createApi(ApiService::class.java).updateUserInfo(toRequestBody(_parms))

            Api.CouponDetail -> {
                _parms.put("page", _getNextPage())
                // Only the request for page 1 carries "first" = "1". For example, when
                // _getNextPage() returns 3, the body has page but no first field.
                if (_getNextPage() == 1) {
                    _parms.put("first", "1")
                }
                Retrofits.createApi(ApiService::class.java).boundDetail(path, toRequestBody(_parms))
            }
            Api.ActiveDetail -> {
                _parms.put("page", _getNextPage())
                if (_getNextPage() == 1) {
                    _parms.put("first", "1")
                }
                Retrofits.createApi(ApiService::class.java).activeDetail(path, toRequestBody(_parms))
            }
            Api.OrderDetail -> Retrofits.createApi(ApiService::class.java).getOrderDetail(path)
            Api.OrderTake -> Retrofits.createApi(ApiService::class.java).takeOrder(path)
            Api.Logistics -> Retrofits.createApi(ApiService::class.java).getLogistics(path)
            Api.OrderComment -> {
                _parms.put("page", _getNextPage())
                Retrofits.createApi(ApiService::class.java).orderComment(path, toRequestBody(_parms))
            }
            Api.ActiveCenter -> Retrofits.createApi(ApiService::class.java).getActiveHome(path)
            Api.ActiveCenterGetCoupon -> Retrofits.createApi(ApiService::class.java).activeCenterGetBound(toRequestBody(_parms))

            Api.LoginForThree -> Retrofits.createApi(ApiService::class.java).loginForThree(toRequestBody(_parms))
            Api.AccessToken -> {
                // Fixed credentials, grant type and version are added to whatever the caller
                // passed, overwriting any same-named keys.
                _parms["appid"] = "YOUR_WECHAT_APP_ID"
                _parms["secret"] = "YOUR_WECHAT_APP_SECRET"
                _parms["grant_type"] = "authorization_code"
                _parms["version"] = "5.1.9"
                Retrofits.createApi(ApiService::class.java).accessToken(_parms)
            }
            Api.UploadFile -> {
                // For UploadFile the path value is a local file path, not a URL segment, and the
                // file is sent as an image/png part.
                val file = File(path)
                val fileBody = HashMap<String, RequestBody>()
                fileBody.put(
                    "file\";filename=\"" + file.name,
                    RequestBody.create(MediaType.parse("image/png"), file)
                )
                Retrofits.createApi(ApiService::class.java).uploadFile(fileBody)
            }

            // Pay and PayCourse read their leading raw arguments by position with toString(), so
            // callers must put those values first. The same arguments also went through the
            // map-building loop above, so a Pair there ends up in both the path and the body.
            Api.Pay ->
                Retrofits.createApi(ApiService::class.java).putVip(o[0].toString(), toRequestBody(_parms))
            Api.PayCourse ->
                Retrofits.createApi(ApiService::class.java).buyCourse(
                    o[0]
                        .toString(),
                    o[1].toString(),
                    toRequestBody(_parms)
                )
            else -> throw NullPointerException("LoadData at getHttpParams for api is null")
        } as Observable<IHttpResult<T>>
    }

    /**
     * Every value is passed through _Strings.valueOf, so the JSON holds only string values, e.g.
     * {num=2} becomes {"num":"2"}. A JSONException stops the loop, and the object built so far is
     * returned.
     */
    open fun toRequestBody(parms: Map<String, Any?>): String {
        val jsonParams = JSONObject()
        try {
            val keys = parms.keys
            for (key in keys) {
                jsonParams.put(key, _Strings.valueOf(parms[key]))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonParams.toString()
    }

    /**
     * Chooses the text by exception type and falls back to a generic busy message when none was
     * found, so the result is never empty.
     */
    override fun parseErrorMessage(e: Throwable): String {
        var message: String? = null
        // For an HTTP error the raw error body becomes the message. If it parses as a JSONResult
        // that is not a success and has a message, that message replaces it. A missing body throws
        // on !!, is caught and leaves message null, which ends in the fallback.
        if (e is HttpException) {
            val responseBody = e.response()?.errorBody()
            try {
                message = responseBody!!.string()
                val result = Gson().fromJson(message, JSONResult::class.java)
                if (!result.isSuccess && !TextUtils.isEmpty(result.message)) {
                    message = result.message
                }
            } catch (e1: Exception) {
                e1.printStackTrace()
            }

        } else if (e is ConnectException) {
            // ConnectException is a subclass of SocketException, so this test must come before the
            // SocketException branch for it to get its own text.
            message = "服务器无响应,请稍后重试"
        } else if (e is UnknownHostException) {
            message = "无法连接服务器，请检查网络"
        } else if (e is SocketException) {
            message = "网络错误，请检查网络"
        } else if (e is SocketTimeoutException) {
            // SocketTimeoutException is an InterruptedIOException rather than a SocketException,
            // so it still reaches this branch.
            message = "请求超时"
        } else if (e is JsonSyntaxException) {
            message = "数据解析失败"
        }
        if (TextUtils.isEmpty(message)) {
            message = "服务繁忙,请稍后重试"
        }
        return message!!
    }

    companion object {
        /**
         * Reserved parameter key whose value getHttpParams removes from the map and uses as the
         * path argument.
         */
        const val URL_PATH_ID = "ZHUSX"
    }
}
