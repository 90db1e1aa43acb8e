/*
 * Takes the first document of a finished job query, asks a remote function to delete that job by
 * id on a background coroutine, and handles the JSON reply on the UI thread. An error code of 0
 * shows the reply's message, builds the job's storage path from the returned userId and hands the
 * resulting task to DeleteFilesListener; other codes and a null reply show an error toast instead.
 */
package app.renrara.jobs

import android.widget.Toast
import app.login.RequestManager
import c.c.b.c.m.e
import c.c.b.c.m.j0
import c.c.b.c.m.j_2
import c.c.b.c.m.l_2
import c.c.d.g0.v
import c.c.d.y.y
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Deletes the job through a remote function, then deletes that job's stored files. Every path ends
 * in refreshActiveJob, except a request that throws or a fragment no longer attached.
 */
class DeleteJobListener(val fragment:RenraraFragment) : e<y> {
    override fun a(query: j_2<y>) {
        // Only the first document's id is used; further results are ignored.
        if(query.r() && !query.n().isEmpty()) {
            val jobId = query.n().d()[0].f()

            // GlobalScope runs the request on a background dispatcher that is not bound to the
            // fragment, so the coroutine can outlive it.
            GlobalScope.launch {
                    val response: JSONObject?
                    try {
                        // requireContext and callFunction both sit inside the try, so either
                        // failing ends the coroutine silently.
                        val requestManager = RequestManager.getInstance(fragment.requireContext())
                        val url = "https://us-central1-functions.example/deleteJob-deleteJob"
                        response = requestManager.callFunction(url, jobId)
                    } catch (e: Exception) {
                        return@launch
                    }

                        // When the fragment has no activity any more, the reply is dropped.
                        fragment.activity?.runOnUiThread(Runnable {
                                val toast: Toast
                                if (response != null) {
                                    // 0 means success; any other code is shown as, for example,
                                    // "Error 3: <message>".
                                    val errorCode = response.getInt("error")
                                    if (errorCode == 0) {
                                        try {
                                            Toast.makeText(
                                                fragment.context,
                                                response.getString("message"),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                        catch (e:Exception){}
                                        // For userId u1 and job j9 the path is /users/u1/jobs/j9.
                                        val storage = v.c()
                                        val userId = response.getString("userId")
                                        val pathString = "/users/$userId/jobs/$jobId"
                                        val listTask = storage.e().a(pathString).l() as j0<c.c.d.g0.y>
                                        listTask.i(l_2.a, DeleteFilesListener)
                                        // Called right after DeleteFilesListener is attached, not
                                        // after it has run.
                                        fragment.refreshActiveJob()
                                        return@Runnable
                                    } else {
                                        // If reading "message" throws, the refresh still happens
                                        // and no toast is shown.
                                        try {
                                            toast = Toast.makeText(fragment.context,"Error $errorCode: ${response.getString("message")}",Toast.LENGTH_SHORT)
                                        }catch (e:Exception){
                                            fragment.refreshActiveJob()
                                            return@Runnable
                                        }

                                    }
                                } else {
                                    try {
                                        toast = Toast.makeText(fragment.context,"Network error",Toast.LENGTH_SHORT)
                                    }catch(e:Exception){
                                        fragment.refreshActiveJob()
                                        return@Runnable
                                    }

                                }
                            // A failing show is swallowed so refreshActiveJob below still runs.
                            try{
                                toast.show()
                            }catch(e:Exception){

                            }
                            fragment.refreshActiveJob()
                        })
                }
        }else {
            fragment.refreshActiveJob()
        }
    }
}
