// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), a server that can't be had
// here: an in-memory document store per database id. Documents live at slash-separated paths
// (collection/document/collection/document...); set replaces a document, set with
// SetOptions.merge() and update merge its top-level fields (update fails on a missing document),
// delete removes it. A snapshot listener fires at once and after every write to its document or to
// a document of its collection, on the writing thread; a collection lists its documents by id.
// Writes return completed Tasks (play-services-tasks), so kotlinx.coroutines.tasks.await works.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge() = SetOptions()
    }
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists() = data != null
    fun getString(field: String) = data?.get(field) as String?
    fun getBoolean(field: String) = data?.get(field) as Boolean?
    fun getDouble(field: String) = (data?.get(field) as Number?)?.toDouble()
    fun getLong(field: String) = (data?.get(field) as Number?)?.toLong()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(db, "$path/$documentPath")

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) =
        db.listen(path) { listener.onEvent(QuerySnapshot(db.children(path)), null) }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(db, "$path/$collectionPath")

    fun set(data: Map<String, Any?>): Task<Void> = db.write(path) { data }

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = db.write(path) { it.orEmpty() + data }

    fun update(data: Map<String, Any?>): Task<Void> =
        db.write(path) { (it ?: throw FirebaseFirestoreException("NOT_FOUND: no document to update: $path")) + data }

    fun delete(): Task<Void> = db.write(path) { null }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) =
        db.listen(path) { listener.onEvent(DocumentSnapshot(id, db.read(path)), null) }
}

class FirebaseFirestore private constructor() {
    private val documents = TreeMap<String, Map<String, Any?>>()
    private val watchers = CopyOnWriteArrayList<Pair<String, () -> Unit>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun read(path: String) = synchronized(documents) { documents[path] }

    internal fun children(collectionPath: String) = synchronized(documents) {
        documents.filterKeys { it.substringBeforeLast('/') == collectionPath }
            .map { (path, data) -> DocumentSnapshot(path.substringAfterLast('/'), data) }
    }

    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void> {
        try {
            synchronized(documents) {
                val next = change(documents[path])
                if (next == null) documents.remove(path) else documents[path] = HashMap(next)
            }
        } catch (e: FirebaseFirestoreException) {
            return Tasks.forException(e)
        }
        val parent = path.substringBeforeLast('/')
        watchers.filter { it.first == path || it.first == parent }.forEach { it.second() }
        return Tasks.forResult(null)
    }

    internal fun listen(path: String, fire: () -> Unit): ListenerRegistration {
        val watcher = path to fire
        watchers += watcher
        fire()
        return ListenerRegistration { watchers.remove(watcher) }
    }

    companion object {
        private val instances = HashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = getInstance("(default)")

        @JvmStatic
        fun getInstance(database: String): FirebaseFirestore =
            synchronized(instances) { instances.getOrPut(database) { FirebaseFirestore() } }
    }
}
