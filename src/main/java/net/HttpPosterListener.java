package net;

public interface HttpPosterListener {

	public void receiveHttpResponse(String s);
	
	// return true if alert was calced
	public boolean handleHttpError(String s);
}
