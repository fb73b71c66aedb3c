/*
 * Pairs a VK user or group with its search rank and the keywords that found it, for ranking in
 * VKSearch. Two wrappers count as equal when their wrapped objects are equal, whatever their rank
 * or terms.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk;

public class VKSearchWrapper<T> {

    /**
     * Number of matching entries across all term lists; a higher rank sorts first.
     */
    private Integer rank;
    /**
     * Space-separated search terms whose results contained the object.
     */
    private String associatedSearchTerms;
    private T vkObject;

    public VKSearchWrapper(T vkObject, Integer rank, String associatedSearchTerms) {
        this.vkObject = vkObject;
        this.rank = rank;
        this.associatedSearchTerms = associatedSearchTerms;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public T getVkObject() {
        return vkObject;
    }

    public void setVkObject(T vkObject) {
        this.vkObject = vkObject;
    }

    public String getAssociatedSearchTerms() {
        return associatedSearchTerms;
    }

    public void setAssociatedSearchTerms(String associatedSearchTerms) {
        this.associatedSearchTerms = associatedSearchTerms;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the wrapped object, so distinct collapses wrappers of one user or group;
        // the getClass check also rejects subclasses.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VKSearchWrapper<?> that = (VKSearchWrapper<?>) o;

        return vkObject != null ? vkObject.equals(that.vkObject) : that.vkObject == null;

    }

    /**
     * Like equals, the hash uses only the wrapped object; rank and terms are ignored, so equal
     * wrappers always hash alike.
     */
    @Override
    public int hashCode() {
        return vkObject != null ? vkObject.hashCode() : 0;
    }
}
